/*
 * Settings view for the picture source: whenever the enabled state is updated, it shows a
 * localized two-way sync description with the portal address filled in, or hides that description
 * when the source is disabled.
 */
package com.gallavio.android.source.media.picture;

import android.content.Context;
import android.view.View;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

public class PictureSourceSettingsView extends AndroidSourceSettingsView {
    
    public PictureSourceSettingsView(Context context, SourcePlugin sourcePlugin) {
        super(context, sourcePlugin);
    }
    
    protected void onUpdateEnabledStatus() {
        super.onUpdateEnabledStatus();
        if (getEnabled()) {
            String description = loc.getLanguage("description_two_way_picture");
            // The ${PORTAL_URL} placeholder in the localized text is replaced with portalUrl
            // before the text is shown.
            description = StringUtil.replaceAll(description, "${PORTAL_URL}", portalUrl);

            descTextView.setText(description);
            descTextView.setVisibility(View.VISIBLE);
        }
        else {
            descTextView.setVisibility(View.GONE);
        }
    }
}
