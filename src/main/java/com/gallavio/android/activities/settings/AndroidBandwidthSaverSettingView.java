/*
 * Maps two checkboxes onto the single bandwidth saver status in the configuration. loadSettings
 * sets the boxes from the status, getStatus folds them back into it, saveSettings writes it, and
 * hasChanges compares the two. The second box counts, and can be used, only while the first is
 * checked.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.SettingsUIItem;

/**
 * The bandwidth saver in the sync settings. Its switch asks before large transfers over mobile
 * data (status 1); with "Wi-Fi for new items" also checked, new media wait for the user's choice
 * instead of going up automatically (status 2). Off is status 0.
 */
public class AndroidBandwidthSaverSettingView extends LinearLayout implements SettingsUIItem {

    private final Configuration configuration;
    private final CheckBox enabledCheckBox;
    private final CheckBox largeItemCheckBox;

    /**
     * @param context the context of the settings screen
     * @param enabled the initial state of the switch
     */
    public AndroidBandwidthSaverSettingView(Context context, boolean enabled) {
        super(context);
        configuration = AppInitializer.getInstance(context).getConfiguration();
        setOrientation(LinearLayout.VERTICAL);
        View.inflate(context, R.layout.vwbandwidthsaversettings, this);
        enabledCheckBox = (CheckBox) findViewById(R.id.bandwidthsaver_chkenabled);
        largeItemCheckBox = (CheckBox) findViewById(R.id.bandwidthsaver_chklargeitems);
        // The second box's checked state is kept while it is disabled. getStatus simply ignores it
        // while the switch is off.
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                largeItemCheckBox.setEnabled(isChecked);
            }
        });
        // setChecked fires the listener only when the state actually changes. When enabled is
        // false the box is already unchecked, so the next line sets the second box's enabled state
        // directly.
        enabledCheckBox.setChecked(enabled);
        largeItemCheckBox.setEnabled(enabled);
    }

    /**
     * @return 0 off, 1 ask before large transfers, 2 also keep new media for the user's choice
     */
    public int getStatus() {
        if (!enabledCheckBox.isChecked()) {
            return 0;
        }
        // Example: switch on with the second box checked gives 2; switch on with it unchecked
        // gives 1.
        return largeItemCheckBox.isChecked() ? 2 : 1;
    }

    /**
     * @return true if new media wait for Wi-Fi and the user's choice
     */
    public boolean getLargeItemStatus() {
        // Reads the box even while the switch is off, unlike getStatus, so this can be true while
        // the status is 0.
        return largeItemCheckBox.isChecked();
    }

    public void loadSettings() {
        int status = configuration.getBandwidthSaverStatus();
        enabledCheckBox.setChecked(status != 0);
        largeItemCheckBox.setChecked(status == 2);
        // Set directly for the same reason as in the constructor: the listener does not run when
        // setChecked leaves the switch unchanged.
        largeItemCheckBox.setEnabled(status != 0);
    }

    public void saveSettings() {
        configuration.setBandwidthSaverStatus(getStatus());
    }

    public boolean hasChanges() {
        // Example: the stored status is 1 and the user checks the second box, so getStatus returns
        // 2, which differs from 1, and the result is true.
        return getStatus() != configuration.getBandwidthSaverStatus();
    }
}
