/*
 * Settings view for the music source. Whenever the enabled state is updated, it shows a two-way
 * description text with the portal URL filled in when the source is enabled, and hides that text
 * when it is not.
 */
package com.gallavio.android.source.media.music;

import android.content.Context;
import android.view.View;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

/**
 * The music source settings view
 *
 */
public class MusicSourceSettingsView extends AndroidSourceSettingsView {

    public MusicSourceSettingsView(Context context, SourcePlugin source) {
        super(context, source);
    }

    @Override
    protected void onUpdateEnabledStatus() {
        // Base class update runs first, then the description visibility is set on top of it.
        super.onUpdateEnabledStatus();
        if (getEnabled()) {
            // Every ${PORTAL_URL} placeholder in the localized text is replaced with portalUrl.
            String text = StringUtil.replaceAll(loc.getLanguage("description_two_way_music"), "${PORTAL_URL}", portalUrl);
            descTextView.setText(text);
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.GONE);
        }
    }
}
