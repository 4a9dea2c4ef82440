/*
 * Welcome screen that lets the user choose between signing up and logging in, and forwards each
 * button tap to WelcomeScreenController. onCreate hides the sign-up button when mobile sign-up is
 * disabled or sign-up goes through an external URL. It also asks the controller for a
 * forced-logout or user-disabled dialog when the configuration flags one from the last session,
 * and the forced-logout case takes precedence. When external sign-up is available, a label is
 * linked to the customized sign-up URL.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WelcomeScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Welcome screen activity.
 *
 */
public class AndroidWelcomeScreen extends BasicActivity implements WelcomeScreen {

    private static final String TAG_LOG = AndroidWelcomeScreen.class.getSimpleName();
    private WelcomeScreenController welcomeScreenController;
    
    private Customization customization;
    private Localization localization;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppInitializer appInitializer = AppInitializer.getInstance(this);
        Controller controller = appInitializer.getController();

        // The controller is created before the listeners are attached. The null checks in the
        // listeners still guard taps if the field is ever unset.
        welcomeScreenController = new WelcomeScreenController(this, controller);
        
        setContentView(R.layout.actwelcomescreen);
        
        Button btnsignup = (Button) findViewById(R.id.welcomescreen_btnsignup);
        btnsignup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (welcomeScreenController != null) {
                    welcomeScreenController.signupButtonSelected();
                }
            }
        });

        customization = appInitializer.getCustomization();

        // The button is hidden in two cases: mobile sign-up is off, or sign-up is handled by the
        // external link set up at the end of onCreate.
        if (!customization.getMobileSignupEnabled()
            || customization.isSignupFromExternalUrlAvailable()) {
            btnsignup.setVisibility(View.GONE);
        }

        Button btnlogin = (Button) findViewById(R.id.welcomescreen_btnlogin);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (welcomeScreenController != null) {
                    welcomeScreenController.loginButtonSelected();
                }
            }
        });

        // Set the tags of the buttons
        btnsignup.setTag("ButtonSignup");
        btnlogin.setTag("ButtonLogin");
       
        Configuration configuration = controller.getConfiguration();
        // Because this is an else-if, at most one dialog is requested, and the forced-logout flag
        // wins when both flags are set.
        if(configuration.getForceLogoutDialog()){
            // the last session encountered an HTTP 401 ERROR, invalid credentials
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 401 ERROR, invalid credentials." +
                    " Forced logout and dialog shown to user.");
            }

            welcomeScreenController.checkForceLogout();

        } else if(configuration.getUserDisabledDialog()){
            // the last session encountered an HTTP 403 ERROR, user disabled
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 403 ERROR, user disabled." +
                          " Forced logout and dialog shown to user.");
            }
            welcomeScreenController.checkUserDisabled();
        }

        // Show the generic signup url
        if(customization.isSignupFromExternalUrlAvailable()) {
            localization = controller.getLocalization();
            // The label for Register new account
            TextView lblsignup = (TextView)this.findViewById(R.id.welcomescreen_lblsignup);
                        
            String createAccountStr = localization.getLanguage("welcomescreen_lblcreateaccount");
    
            lblsignup.setText(createAccountStr);

            // The filter ignores the matched text and always returns the customized sign-up URL,
            // so the link target never depends on the label's wording.
            Linkify.TransformFilter filter = new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(final Matcher match, String url) {
                    return customization.getSignupUrl();
                }
            };
            // The pattern matches the label text and the scheme prefix is empty, so tapping the
            // label opens exactly the URL returned by the filter.
            Linkify.addLinks(lblsignup, Pattern.compile(".*"), "", null, filter);
        }
    }

    /**
     * required by WelcomeScreen interface
     */
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 15;
    }

}
