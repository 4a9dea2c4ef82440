package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;

/**
 * The account settings: the user's name, email and server, and the logout.
 */
public class AndroidAccountSettingsScreen extends BasicActivity {

    private static final int SCREEN_ID = 29;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actaccountsettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppInitializer appInitializer = AppInitializer.getInstance(this);
        final Controller controller = appInitializer.getController();
        Localization localization = appInitializer.getLocalization();
        Configuration configuration = appInitializer.getConfiguration();
        setTitle(localization.getLanguage("accountsettings_title"));

        ((TextView) findViewById(R.id.accountsettings_lblusername)).setText(configuration.getUsername());
        String email = configuration.getEmail();
        ((TextView) findViewById(R.id.accountsettings_lblemail)).setText(email != null ? email : "");
        ((TextView) findViewById(R.id.accountsettings_lblserver)).setText(configuration.getSyncUrl());

        Button logout = (Button) findViewById(R.id.accountsettings_btnlogout);
        logout.setText(localization.getLanguage("accountsettings_logout"));
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.getLogoutHandler().logoutAccountSettingScreen(AndroidAccountSettingsScreen.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return SCREEN_ID;
    }
}
