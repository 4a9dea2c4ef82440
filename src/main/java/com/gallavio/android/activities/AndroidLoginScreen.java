/*
 * Runs the login screen as an account authenticator activity and drives it through
 * AndroidLoginScreenController, which reads the fields through getUsername and getPassword. The
 * activity registers itself with the display manager for its whole life and for the time it is
 * visible. It lets the display manager build its dialogs and asks the flow navigator where back
 * should go.
 */
package com.gallavio.android.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidLoginScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

/**
 * The login screen (id 1): the user types the account name and password. It is the activity of
 * the account authenticator too, so the account it adds is the result of an account request
 * from the system settings.
 */
public class AndroidLoginScreen extends AccountAuthenticatorActivity implements LoginScreen {

    private static final String TAG_LOG = AndroidLoginScreen.class.getSimpleName();

    private Controller controller;
    private AndroidDisplayManager displayManager;
    private AndroidLoginScreenController loginScreenController;

    private EditText txtUsername;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting screen " + getClass().getSimpleName());
        }
        AppInitializer appInitializer = AppInitializer.getInstance(this);
        controller = appInitializer.getController();
        displayManager = appInitializer.getDisplayManager();
        // Paired with removeActivityFromStack in onDestroy; the visible-stack calls pair onResume
        // with onPause in the same way.
        displayManager.addActivityOnStack(this);

        setContentView(R.layout.actlogin);

        txtUsername = (EditText) findViewById(R.id.login_txtusername);
        txtPassword = (EditText) findViewById(R.id.login_txtpassword);
        // The stored account name is filled in only on first creation, so a recreated screen keeps
        // what the field restored.
        if (savedInstanceState == null) {
            txtUsername.setText(controller.getConfiguration().getUsername());
        }

        // A new NetworkStatus is passed in, together with the application context rather than the
        // activity.
        loginScreenController = new AndroidLoginScreenController(controller, this,
                new NetworkStatus(), getApplicationContext());

        Button btnLogin = (Button) findViewById(R.id.login_btnlogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginScreenController.login();
            }
        });

        // The disabled-user check runs only when the configuration flag asks for that dialog.
        if (controller.getConfiguration().getUserDisabledDialog()) {
            loginScreenController.checkUserDisabled();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayManager.addVisibleActivityOnStack(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayManager.removeVisibleActivityFromStack(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        displayManager.removeActivityFromStack(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = displayManager.createDialog(id);
        // Ids for which the display manager returns null fall back to the default handling.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Goes back to the previous screen of the flow (the welcome screen), if there is one.
     */
    @Override
    public void onBackPressed() {
        int previousScreen = controller.getAppFlowNavigator().getPreviousScreenInFlow(this);
        if (previousScreen != AppFlowNavigator.NO_SCREEN) {
            // This screen is hidden before the previous one is shown; with no previous screen in
            // the flow the default back closes it.
            displayManager.hideScreen(this);
            displayManager.showScreen(previousScreen);
        } else {
            super.onBackPressed();
        }
    }

    public String getUsername() {
        // The name is trimmed, but the password below is returned as typed, spaces included.
        return txtUsername.getText().toString().trim();
    }

    public String getPassword() {
        return txtPassword.getText().toString();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 1;
    }
}
