/*
 * Shows the terms and conditions page in a WebView and records the user's acceptance. An optional
 * plan extra from the launching intent decides where both buttons lead. With no plan, cancel exits
 * the app and accept goes to the controller's next screen. With a plan, cancel shows screen 18 and
 * accept shows screen 18 with the plan in a bundle, except that notSpecifiedPlan behaves like no
 * plan on accept. Accepting runs UpdateTermsOfUse, which shows a progress dialog, stores a GMT
 * acceptance timestamp and asks the controller to verify acceptance off the UI thread, then
 * navigates and dismisses the dialog.
 */
package com.gallavio.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.TermsOfServiceScreen;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The screen showing the Terms of Service page
 *
 */
public class AndroidTermsOfServiceScreen extends BasicActivity implements TermsOfServiceScreen {

    private DisplayManager displayManager;
    private Controller controller;
    private TermsScreenController termsController;
    private Button terms_btnaccept, terms_btncancel;
    private WebView terms_wvterms;
    private Customization customization;
    /**
     * The value -1 means no progress dialog is showing. showProgressDialog sets the id and
     * hideProgressDialog resets it after dismissal.
     */
    private int pDialogId = -1;

    private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";
    /**
     * The same key reads the plan from the intent extras and passes it on in the bundle for screen
     * 18.
     */
    private final String BUNDLE_PLAN = "plan";
    /**
     * Stays empty when the intent carries no plan.
     */
    private String plan = "";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState );

        if (getIntent().getExtras() != null) {
            // The default keeps plan empty when the extras exist but hold no plan entry.
            plan = getIntent().getExtras().getString(BUNDLE_PLAN, "");
        }

        AppInitializer appInitializer = AppInitializer.getInstance(getApplicationContext());
        
        customization = appInitializer.getCustomization();
        appInitializer.getConfiguration();

        
        
        controller = appInitializer.getController();

        controller = appInitializer.getController();
        displayManager = controller.getDisplayManager();
        Localization localization = controller.getLocalization();

        termsController = new TermsScreenController(controller);

        setContentView(R.layout.acttermsofservice);

        termsController.initScreen(this, localization.getLanguage("common_lblTermsAndConditions"));

        terms_wvterms = (WebView) this.findViewById(R.id.terms_wvterms);
        terms_wvterms.loadUrl(customization.getTermsAndConditionsUrl());

        terms_btncancel = (Button)findViewById(R.id.terms_btncancel);
        terms_btncancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Only an empty plan exits the app. Any other value, including notSpecifiedPlan,
                // leads to screen 18 without a bundle.
                if (plan.equals("")) {
                    termsController.exitApp();
                } else {
                    displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
                    displayManager.showScreen(18);
                }
            }
        });



        terms_btnaccept = (Button)findViewById(R.id.terms_btnaccept);
        terms_btnaccept.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                UpdateTermsOfUse task = new UpdateTermsOfUse();
                task.execute();
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 24;
    }


    /**
     * A raw AsyncTask whose parameters are unused and whose result is always null. Only the work
     * sequence matters: dialog first, background store, then navigation.
     */
    private class UpdateTermsOfUse extends AsyncTask {
        
        @Override
        protected void onPreExecute() {
            String msg = controller.getLocalization().getLanguage("logging_in_message");
            // The dialog is shown on the UI thread before doInBackground starts, so it covers the
            // whole property update.
            showProgressDialog(msg);
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Object result) {
            // notSpecifiedPlan is treated like an empty plan only on this path, so accepting with
            // it follows the controller's normal next-screen flow.
            if (plan.equals("") || plan.equals(NOT_SPECIFIED_PLAN)) {
                termsController.nextScreen();
            } else {
                Hashtable<String,String> bundle = new Hashtable<String, String>();
                bundle.put(BUNDLE_PLAN, plan);
                displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
                displayManager.showScreen(18, bundle);
            }
            // The dialog is dismissed after navigation has been requested, so it stays up through
            // the screen switch.
            hideProgressDialog();
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            PropertiesHandler propertiesHandler = new PropertiesHandler(controller);
            HashMap<String, String> map = new HashMap<String, String>();
            //taggare la data
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // The value is epoch milliseconds written as a decimal string. getTimeInMillis does
            // not depend on the time zone, so the GMT zone affects only the Calendar object
            // itself.
            map.put("accepted-terms-and-conditions", String.valueOf(calendar.getTimeInMillis()));
            // A failure to store the property is printed, and verifyAcceptance still runs
            // afterwards.
            try {
                propertiesHandler.setProperties(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            termsController.verifyAcceptance();
            return null;
        }
        
        /**
         * Shows the progress dialog with the specified text
         * @param msg
         */
        private void showProgressDialog(String msg) {
            pDialogId = displayManager.showProgressDialog(AndroidTermsOfServiceScreen.this, msg);
        }
        
        /**
         * Hides the progress dialog
         */
        private void hideProgressDialog() {
            // The guard makes a second call a no-op, so the same dialog id is never dismissed
            // twice.
            if (pDialogId != -1) {
                displayManager.dismissProgressDialog(AndroidTermsOfServiceScreen.this, pDialogId);
                pDialogId = -1;
            }
        }
    }


}
