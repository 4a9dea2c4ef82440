/*
 * Settings view for the video source: each time the enabled state is refreshed, it shows a
 * localized two-way video description, or hides it while the source is disabled.
 */
package com.gallavio.android.source.media.video;

import android.content.Context;
import android.view.View;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

public class VideoSourceSettingsView extends AndroidSourceSettingsView {

    /**
     * Create the view of the video source.
     */
    public VideoSourceSettingsView(Context c, SourcePlugin sourcePlugin) {
        super(c, sourcePlugin);
    }

    @Override
    protected void onUpdateEnabledStatus() {
        super.onUpdateEnabledStatus();

       	if (getEnabled()) {
            String text = loc.getLanguage("description_two_way_video");
            text = StringUtil.replaceAll(text, "${PORTAL_URL}", portalUrl);

            // After ${PORTAL_URL}, the ${N} placeholder is filled with the per-item size limit,
            // formatted with the localized MB and GB unit labels.
            String maxVideoSizeFormatted =
                StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(),
                                            loc.getLanguage("accountsettings_unitsMB"),
                                            loc.getLanguage("accountsettings_unitsGB"));
            text = StringUtil.replaceAll(text, "${N}", maxVideoSizeFormatted);

            descTextView.setText(text);
            descTextView.setVisibility(View.VISIBLE);
       	} else {
            descTextView.setVisibility(View.GONE);
       	}
    }
}
