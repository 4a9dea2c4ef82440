/*
 * Settings screen for the files source. While the source is enabled, its description joins a
 * folder message (built from the last name of the configured base directory) with the localized
 * file description and the formatted maximum file size.
 */
package com.gallavio.android.source.media.file;

import android.content.Context;
import android.view.View;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

public class FileSourceSettingsView extends AndroidSourceSettingsView {

    private static final String TAG_LOG = FileSourceSettingsView.class.getSimpleName();

    /**
     * Stays empty unless the constructor finds a config. Otherwise it holds the folder message
     * plus a newline and is placed in front of the description.
     */
    private String mediaHubFolderAlertMessage = "";

    public FileSourceSettingsView(Context c, SourcePlugin sourcePlugin) {
        super(c, sourcePlugin);
        String mediaHubPath = null;
        if (sourcePlugin != null) {
            FileSourcePluginConfig config = (FileSourcePluginConfig) sourcePlugin.getConfig();
            if (config != null) {
                File file = new File(config.getBaseDirectory());
                // Only the last path segment is shown; for example, a base directory ending in
                // /Files gives Files.
                mediaHubPath = file.getName();
            } else {
                Log.error(TAG_LOG, "config is null " + sourcePlugin.getConfig());
            }
        } else {
            Log.error(TAG_LOG, "sourcePlugin is null");
        }

        if (mediaHubPath != null) {
            // String.replaceAll treats its pattern as a regex, hence the escaped $ and braces. Its
            // replacement text also gives $ and backslash special meaning.
            mediaHubFolderAlertMessage = loc.getLanguage("conf_file_path_text").replaceAll("\\$\\{PORTAL_URL\\}", portalUrl).replaceAll("\\$\\{FOLDER\\}", mediaHubPath) + "\n";
        }
    }

    @Override
    protected void onUpdateEnabledStatus() {
        super.onUpdateEnabledStatus();
        
        if (getEnabled()) {
            String text = mediaHubFolderAlertMessage + loc.getLanguage("description_file");
            String maxFileSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(),
                    loc.getLanguage("accountsettings_unitsMB"), loc.getLanguage("accountsettings_unitsGB"));
            // ${N} becomes the customized max size, formatted with the localized MB or GB unit.
            text = StringUtil.replaceAll(text, "${N}", maxFileSizeFormatted);
            descTextView.setText(text);
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.GONE);
        }
    }
    
}
