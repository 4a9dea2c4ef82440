/*
 * A single activity serves two controllers: one for the sync settings and one for the advanced
 * settings. Each controller reads and writes the screen through the interface methods below. The
 * sync controller fills the source and bandwidth saver containers with views. The advanced
 * controller drives checkboxes, the log level spinner and section visibility. Both controllers
 * save whenever the activity pauses. An optional intent extra scrolls to one section once layout
 * is done.
 */
package com.gallavio.android.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.BuildInfo;
import com.gallavio.android.activities.BasicActivity;
import com.gallavio.android.controller.AndroidSyncSettingsScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AdvancedSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AdvancedSettingsScreen;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SourceSettingsView;
import com.gallavio.client.ui.SyncSettingsScreen;

/**
 * The settings screen: the sync settings (one view per source, the bandwidth saver) and the
 * advanced settings (roaming saver, marks, log level, send log, the debug tool). The settings are
 * saved when the screen is left. The extra "layout" names a section to scroll to.
 */
public class AndroidSettingsScreen extends BasicActivity implements SyncSettingsScreen, AdvancedSettingsScreen {

    /** The extra with the id of the section to show. */
    public static final String EXTRA_LAYOUT = "layout";

    private static final int SCREEN_ID = 26;

    /** The log levels in the order of the spinner. */
    private static final String[] LOG_LEVEL_KEYS = {
        "settings_log_level_error", "settings_log_level_info", "settings_log_level_debug",
        "settings_log_level_trace"
    };

    private AndroidSyncSettingsScreenController syncController;
    private AdvancedSettingsScreenController advancedController;

    private LinearLayout sourcesContainer;
    private LinearLayout bandwidthSaverContainer;
    private AndroidBandwidthSaverSettingView bandwidthSaverView;
    /**
     * Starts as an empty array, never null, so the field is usable before any count is set.
     */
    private SourceSettingsView[] sourceViews = new SourceSettingsView[0];
    private CheckBox roamingCheckBox;
    private CheckBox cloudMarkCheckBox;
    private CheckBox deviceMarkCheckBox;
    private Spinner logLevelSpinner;
    private Button sendLogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppInitializer appInitializer = AppInitializer.getInstance(this);
        Controller controller = appInitializer.getController();
        Localization localization = appInitializer.getLocalization();
        setTitle(localization.getLanguage("settings_title"));

        sourcesContainer = (LinearLayout) findViewById(R.id.settings_sourcescontainer);
        bandwidthSaverContainer = (LinearLayout) findViewById(R.id.settings_bandwidthsavercontainer);
        roamingCheckBox = (CheckBox) findViewById(R.id.settingsadvanced_chkroaming);
        cloudMarkCheckBox = (CheckBox) findViewById(R.id.settingsadvanced_chkcloudmark);
        deviceMarkCheckBox = (CheckBox) findViewById(R.id.settingsadvanced_chkdevicemark);
        logLevelSpinner = (Spinner) findViewById(R.id.settingsadvanced_spnloglevel);
        sendLogButton = (Button) findViewById(R.id.settingsadvanced_btnsendlog);

        // Spinner position i is log level i. setViewLogLevel and getViewLogLevel rely on this
        // one-to-one order.
        String[] levels = new String[LOG_LEVEL_KEYS.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = localization.getLanguage(LOG_LEVEL_KEYS[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, levels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logLevelSpinner.setAdapter(adapter);

        // Views and the spinner adapter are set up first, so every setter the controllers call on
        // this screen finds its field already set.
        syncController = new AndroidSyncSettingsScreenController(this, controller);
        advancedController = new AdvancedSettingsScreenController(this, controller);

        sendLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                advancedController.sendLog();
            }
        });
        findViewById(R.id.settingsadvanced_btndebugtool).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppInitializer.getInstance(AndroidSettingsScreen.this).getDisplayManager().showScreen(25);
            }
        });

        syncController.initScreen();
        // The flag passed to the advanced controller is whether the build runs in debug mode.
        advancedController.initScreen(BuildInfo.isInDebugMode());

        // 0 means no section was requested, since Android never uses 0 as a resource ID.
        final int layoutId = getIntent().getIntExtra(EXTRA_LAYOUT, 0);
        if (layoutId != 0) {
            final View section = findViewById(layoutId);
            final ScrollView scroll = (ScrollView) findViewById(R.id.settings_scroll);
            if (section != null) {
                // Posted so it runs after layout. During onCreate the section's getTop is still 0.
                scroll.post(new Runnable() {
                    public void run() {
                        scroll.scrollTo(0, section.getTop());
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means changes persist when the screen leaves the foreground for
        // any reason, not only when it finishes.
        syncController.saveSettings();
        advancedController.saveSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes the screen. The settings are saved by onPause on the way out.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ----------------------------------------------------------------- SyncSettingsScreen

    public void setSourceSettingsViewCount(int count) {
        // Only resets the array. Views already in sourcesContainer stay there until
        // removeAllItems.
        sourceViews = new SourceSettingsView[count];
    }

    public void setSourceSettingsView(SourceSettingsView ssv, int index) {
        // index must be below the last count set, or this throws ArrayIndexOutOfBoundsException.
        sourceViews[index] = ssv;
        // Clamped so addView never gets a position past the end. Example: with 1 child and index
        // 3, the view goes in at 1, so screen order follows call order.
        sourcesContainer.addView((View) ssv, Math.min(index, sourcesContainer.getChildCount()));
    }

    public int getBandwidthSaverStatus() {
        // 0 (off) before createBandwidthSaverSetting has run, or after removeAllItems.
        return bandwidthSaverView == null ? 0 : bandwidthSaverView.getStatus();
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwidthSaverView != null && bandwidthSaverView.getLargeItemStatus();
    }

    public void removeAllItems() {
        sourcesContainer.removeAllViews();
        bandwidthSaverContainer.removeAllViews();
        // The reference is cleared along with the views, so the getters above fall back to off and
        // false.
        bandwidthSaverView = null;
        sourceViews = new SourceSettingsView[0];
    }

    public SettingsUIItem createBandwidthSaverSetting(boolean enabled) {
        bandwidthSaverView = new AndroidBandwidthSaverSettingView(this, enabled);
        bandwidthSaverContainer.addView(bandwidthSaverView);
        return bandwidthSaverView;
    }

    // ----------------------------------------------------------------- AdvancedSettingsScreen

    public void setRoamingMode(int mode) {
        // Only mode 2 checks the box. getRoamingStatus maps back to just 2 or 0, so any other
        // loaded mode reads back as 0.
        roamingCheckBox.setChecked(mode == 2);
    }

    public int getRoamingStatus() {
        return roamingCheckBox.isChecked() ? 2 : 0;
    }

    public boolean isCloudMarkDisplayed() {
        return cloudMarkCheckBox.isChecked();
    }

    public void setCloudMarkDisplayed(boolean displayed) {
        cloudMarkCheckBox.setChecked(displayed);
    }

    public boolean isDeviceMarkDisplayed() {
        return deviceMarkCheckBox.isChecked();
    }

    public void setDeviceMarkDisplayed(boolean displayed) {
        deviceMarkCheckBox.setChecked(displayed);
    }

    public void enableSendLogCommand(final boolean enable) {
        // Posted to the UI thread, so a controller may call this from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                sendLogButton.setEnabled(enable);
            }
        });
    }

    public void setViewLogLevel(int level) {
        // Clamped to the spinner's range. Example: -1 selects 0 and 7 selects 3.
        logLevelSpinner.setSelection(Math.max(0, Math.min(level, LOG_LEVEL_KEYS.length - 1)));
    }

    public int getViewLogLevel() {
        int position = logLevelSpinner.getSelectedItemPosition();
        // INVALID_POSITION when nothing is selected is read as level 0.
        return position == AdapterView.INVALID_POSITION ? 0 : position;
    }

    public void hideDevSettingsSection() {
        // GONE rather than INVISIBLE, so the hidden sections take no space in the scroll view.
        findViewById(R.id.settingsadvanced_laydev).setVisibility(View.GONE);
    }

    public void hideLogsSection() {
        findViewById(R.id.settingsadvanced_laylogs).setVisibility(View.GONE);
    }

    public void hideRoamingSection() {
        findViewById(R.id.settingsadvanced_layroaming).setVisibility(View.GONE);
    }

    public void hideSendLogCommand() {
        sendLogButton.setVisibility(View.GONE);
    }

    // ----------------------------------------------------------------- Screen

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return SCREEN_ID;
    }
}
