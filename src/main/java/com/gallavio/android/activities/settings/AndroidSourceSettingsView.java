/*
 * Shows and edits one source's enabled flag. loadSettings copies the flag from the source's
 * configuration into the switch, and every switch change reruns onUpdateEnabledStatus so
 * subclasses can redraw the description. saveSettings writes the switch back to the configuration,
 * commits media configurations, and posts two bus messages so other parts of the app hear about
 * the change. hasChanges compares the switch with the stored flag.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.SlidingMenuMessage;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.client.ui.SourceSettingsView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * The settings of a source in the sync settings: its icon and name, a switch that enables or
 * disables it, and a description that subclasses fill in onUpdateEnabledStatus. Saving a change
 * of the switch stores it in the source's configuration and tells the drawer (SlidingMenuMessage
 * code 2) and the views (ConfigurationChangeMessage type 4).
 */
public class AndroidSourceSettingsView extends LinearLayout implements SourceSettingsView {

    private static final String TAG_LOG = AndroidSourceSettingsView.class.getSimpleName();

    /**
     * Protected so subclasses can build the description text in onUpdateEnabledStatus.
     */
    protected Localization loc;
    protected Customization customization;
    protected String portalUrl;
    protected TextView descTextView;

    private SourcePlugin source;
    private final TextView titleTextView;
    private final ImageView iconView;
    private final CheckBox enabledCheckBox;

    /**
     * @param context the context of the settings screen
     * @param source the source whose settings are shown
     */
    public AndroidSourceSettingsView(Context context, SourcePlugin source) {
        super(context);
        this.source = source;
        AppInitializer appInitializer = AppInitializer.getInstance(context);
        loc = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();
        portalUrl = customization.getPortalUrl();

        setOrientation(LinearLayout.VERTICAL);
        View.inflate(context, R.layout.vwsourcesettings, this);
        titleTextView = (TextView) findViewById(R.id.sourcesettings_lbltitle);
        iconView = (ImageView) findViewById(R.id.sourcesettings_imgicon);
        enabledCheckBox = (CheckBox) findViewById(R.id.sourcesettings_chkenabled);
        descTextView = (TextView) findViewById(R.id.sourcesettings_lbldesc);
        // Runs on every real change, including one caused by loadSettings through setEnabled.
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUpdateEnabledStatus();
            }
        });
    }

    /**
     * @return true if the switch of the source is on
     */
    public boolean getEnabled() {
        return enabledCheckBox.isChecked();
    }

    /**
     * Called when the switch changes: shows the title as the state of the source. Subclasses
     * add the description of the enabled source.
     */
    protected void onUpdateEnabledStatus() {
        // The title's enabled state follows the switch, so a disabled source shows a disabled
        // title.
        titleTextView.setEnabled(getEnabled());
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setIcon(Bitmap icon) {
        // Only an Integer descriptor is used, as a drawable resource ID. A null icon or any other
        // descriptor leaves the current image as it is.
        if (icon != null && icon.getOpaqueDescriptor() instanceof Integer) {
            iconView.setImageResource(((Integer) icon.getOpaqueDescriptor()).intValue());
        }
    }

    /**
     * Sets the switch of the source (the view itself stays usable).
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Overrides View.setEnabled, so any call meant to disable this view only flips the switch
        // instead.
        enabledCheckBox.setChecked(enabled);
    }

    public void setSource(SourcePlugin source) {
        this.source = source;
    }

    public SourcePlugin getSource() {
        return source;
    }

    public boolean hasChanges() {
        // True after the switch is toggled and before saveSettings stores it.
        return getEnabled() != source.getConfig().getEnabled();
    }

    public void layout() {
        // Called directly because the listener runs only when the checked state changes. An
        // unchanged initial state would otherwise never refresh the title.
        onUpdateEnabledStatus();
    }

    public void loadSettings() {
        setEnabled(source.getConfig().getEnabled());
    }

    public void saveSettings() {
        boolean enabled = getEnabled();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Source " + source.getTag() + (enabled ? " enabled" : " disabled"));
        }
        source.getConfig().setEnabled(enabled);
        // Only media source configurations get an explicit commit here.
        if (source.getConfig() instanceof MediaSourcePluginConfig) {
            ((MediaSourcePluginConfig) source.getConfig()).commit();
        }
        // Sent on every call, whether or not hasChanges was true.
        SlidingMenuMessage message = new SlidingMenuMessage(SlidingMenuMessage.MESSAGE_ENABLED_VALUE_CHANGE);
        message.setSourceId(source.getId());
        message.setEnabled(enabled);
        BusService.sendMessage(message);
        BusService.sendMessage(new Configuration.ConfigurationChangeMessage(4, source));
    }
}
