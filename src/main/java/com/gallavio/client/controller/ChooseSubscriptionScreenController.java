/*
 * Drives plan selection. initScreen marks the screen as shown and loads the available plans and
 * the current plan on a worker thread. planSelected and continueSelected either move along the
 * application flow, detour to the terms screen with the plan as an extra, or buy the plan with a
 * POST on a worker thread. currentPlan and the progress dialog id are fields shared by these
 * paths. moveOn hides this screen and shows the next one from the AppFlowNavigator.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.util.Log;

import org.json.JSONException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Drives the subscription screen (id 18): lists the server's plans and buys the one the user
 * picks. The server's billing confirms or refuses each purchase. A plan picked before the terms
 * are accepted is bought after them: the terms screen comes first and brings the plan back.
 */
public class ChooseSubscriptionScreenController {

    private static final String TAG_LOG = ChooseSubscriptionScreenController.class.getSimpleName();

    /** The extra of the terms screen and of this screen with the plan to buy. */
    public static final String PLAN_EXTRA = "plan";
    /** The plan extra of a user that picked no plan. */
    public static final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";

    /**
     * Passed to showScreen by showTerms, together with the plan extra.
     */
    private static final int TERMS_SCREEN_ID = 24;

    private final Controller controller;
    private final Configuration configuration;
    private final Customization customization;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final ChooseSubscriptionScreen screen;

    /** The user's plan, once read from the server. */
    private SubscriptionInfo currentPlan;
    /**
     * The id of the purchase progress dialog, or -1 when none is shown.
     */
    private int progressDialogId = -1;

    /**
     * @param controller the application controller
     * @param screen the subscription screen
     */
    public ChooseSubscriptionScreenController(Controller controller, ChooseSubscriptionScreen screen) {
        this.controller = controller;
        this.screen = screen;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Records the screen as shown and lists the plans, on a separate thread. A plan given by the
     * terms screen is then bought.
     *
     * @param plan the plan to buy, or null (or NOT_SPECIFIED_PLAN) for none
     */
    public void initScreen(final String plan) {
        // Saved before the plans load, so the flag holds even if loading fails.
        configuration.setSubscriptionScreenAlreadyShown(true);
        configuration.save();
        new Thread(new Runnable() {
            public void run() {
                // A plan handed in is bought only after the plans have loaded, and never when it
                // is null or NOT_SPECIFIED_PLAN.
                if (loadPlans() && plan != null && !NOT_SPECIFIED_PLAN.equals(plan)) {
                    purchase(plan);
                }
            }
        }).start();
    }

    /**
     * The user picked a plan: the current one needs no purchase; before the terms are accepted
     * the terms screen comes first; otherwise the plan is bought, on a separate thread.
     *
     * @param plan the plan picked
     */
    public void planSelected(final SubscriptionInfo plan) {
        // Plans are matched by name, and picking the current plan skips the purchase. currentPlan
        // stays null until loadPlans succeeds, so before that every pick goes on to the terms or
        // purchase checks.
        if (currentPlan != null && currentPlan.getName().equals(plan.getName())) {
            moveOn();
        } else if (isTermsAcceptancePending()) {
            showTerms(plan.getName());
        } else {
            new Thread(new Runnable() {
                public void run() {
                    purchase(plan.getName());
                }
            }).start();
        }
    }

    /**
     * The user goes on without buying a plan.
     */
    public void continueSelected() {
        if (isTermsAcceptancePending()) {
            // Passes NOT_SPECIFIED_PLAN so that initScreen, reached after the terms, buys nothing.
            showTerms(NOT_SPECIFIED_PLAN);
        } else {
            moveOn();
        }
    }

    private boolean loadPlans() {
        try {
            // Both requests must succeed before the screen gets the plans. The current plan is the
            // "plan" object of the subscription/current answer.
            Vector plans = new SubscriptionHandler(configuration).getAvailableSubscriptionPlans(false);
            currentPlan = new SubscriptionInfo(new SapiHandler(configuration)
                    .query("GET", "/sapi/subscription/current", null).getJSONObject("plan"));
            screen.setSubscriptions(plans, currentPlan);
            return true;
        } catch (SapiException ex) {
            Log.error(TAG_LOG, "Cannot read the plans", ex);
            displayManager.showMessage(screen, LocalizationUtils.getMessageFromException(ex, localization));
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Bad current plan answer", ex);
            displayManager.showMessage(screen, localization.getLanguage("status_generic_error"));
        }
        // Reached only after a failure has been shown, so initScreen then buys nothing.
        return false;
    }

    /**
     * Asks the server to buy the plan; it answers once its billing has confirmed the payment.
     */
    private void purchase(String plan) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Buying the plan " + plan);
        }
        // Runs on a worker thread; the dialog id is stored so the dialog can be hidden on both
        // outcomes.
        progressDialogId = displayManager.showProgressDialog(screen,
                localization.getLanguage("message_please_wait"));
        Hashtable<String, String> params = new Hashtable<String, String>();
        // The plan name is sent under the same key that is used for the screen extra.
        params.put(PLAN_EXTRA, plan);
        try {
            new SapiHandler(configuration).query("POST", "/sapi/subscription/purchase", params);
        } catch (SapiException ex) {
            Log.error(TAG_LOG, "The purchase of " + plan + " failed", ex);
            // On failure the screen stays open, so the user can pick again.
            hideProgressDialog();
            displayManager.showMessage(screen, LocalizationUtils.getMessageFromException(ex, localization));
            return;
        }
        hideProgressDialog();
        // The answer body is not read; any successful answer moves on in the flow.
        moveOn();
    }

    private boolean isTermsAcceptancePending() {
        // The terms block only when the customization shows them at login and they are not yet
        // accepted.
        return customization.isTermsAndConditionsShownAtLogin()
                && !configuration.getTermsAndConditionsAccepted();
    }

    private void showTerms(String plan) {
        Hashtable<String, String> extras = new Hashtable<String, String>();
        extras.put(PLAN_EXTRA, plan);
        displayManager.hideScreen(screen);
        displayManager.showScreen(TERMS_SCREEN_ID, extras);
    }

    private void moveOn() {
        int nextScreen = controller.getAppFlowNavigator().getNextScreenInFlow(screen);
        displayManager.hideScreen(screen);
        // When the flow has no next screen, hiding this one is all that happens.
        if (nextScreen != AppFlowNavigator.NO_SCREEN) {
            displayManager.showScreen(nextScreen);
        }
    }

    private void hideProgressDialog() {
        if (progressDialogId != -1) {
            displayManager.dismissProgressDialog(screen, progressDialogId);
            progressDialogId = -1;
        }
    }
}
