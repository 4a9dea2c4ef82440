/*
 * Shows the email request screen and leaves its logic to EmailRequestScreenController. The
 * controller is built with this screen and the app controller, and fills and reads the address
 * through setEmail and getEmail. It also handles the OK button and the back key.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.EmailRequestScreenController;
import com.gallavio.client.ui.EmailRequestScreen;

/**
 * The email request screen (id 3): asks the user for the email address of the account.
 */
public class AndroidEmailRequestScreen extends BasicActivity implements EmailRequestScreen {

    private EmailRequestScreenController emailRequestScreenController;
    private EditText txtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actemailrequest);
        txtEmail = (EditText) findViewById(R.id.emailrequest_txtemail);

        emailRequestScreenController = new EmailRequestScreenController(this,
                AppInitializer.getInstance(this).getController());
        // The controller's initial setup runs only on first creation; when the activity is
        // recreated from saved state it is skipped.
        if (savedInstanceState == null) {
            emailRequestScreenController.initScreen();
        }

        Button btnOk = (Button) findViewById(R.id.emailrequest_btnok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emailRequestScreenController.updateEmail();
            }
        });
    }

    /**
     * The controller decides whether back may leave the screen.
     */
    @Override
    public void onBackPressed() {
        // backPressed returns true when the controller has handled the key; only otherwise does
        // the default back close the activity.
        if (!emailRequestScreenController.backPressed()) {
            super.onBackPressed();
        }
    }

    public String getEmail() {
        return txtEmail.getText().toString().trim();
    }

    public void setEmail(String email) {
        txtEmail.setText(email);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 3;
    }
}
