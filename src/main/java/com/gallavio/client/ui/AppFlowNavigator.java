package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;

/**
 * Performs the navigation in the application flow.
 */
public class AppFlowNavigator {

    /**
     * It would be better to use null but this screen number is to be used as a return value and it cannot be null. -1 is
     * an integer that is not used for any of the defined screen IDs and we can use to signal that there is no next
     * screen.
     */
    public static final int NO_SCREEN = -1;

    private final Configuration configuration;
    private final Customization customization;


    public AppFlowNavigator(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * Gets the next screen to be shown on the application flow.
     */
    public int getNextScreenInFlow(Screen currentScreen) {
        // Works on the screen's ID only, so currentScreen must not be null.
        return getNextScreenInFlow(currentScreen.getScreenId());
    }

    /**
     * Maps a screen ID to the next one. IDs without a case give NO_SCREEN, so callers must check
     * for -1 before showing anything.
     */
    public int getNextScreenInFlow(int currentScreenId) {
        int nextScreenId;
        switch(currentScreenId) {
            // Screen 0 starts the full chain: old client, intro, credentials, email request,
            // subscription, terms, then setup.
            case 0:
                nextScreenId = checkForOldClient();
                break;
            case 1:
            case 2:
            case 22:
                nextScreenId = checkEmailRequest();
                break;
            case 3:
            case 24:
                nextScreenId = checkSubscripionScreenAlreadyShown();
                break;
            case 14:
                nextScreenId = checkCredentialAndGetNextScreen();
                break;
            case 18:
                nextScreenId = checkSetupAlreadyShown();
                break;
            // Screen 19 always leads to 4, with no condition.
            case 19:
                nextScreenId = 4;
                break;
            default:
                nextScreenId = NO_SCREEN;
                break;
        }
        return nextScreenId;
    }

    /**
     * Gets the previous screen to be shown on the application flow.
     */
    public int getPreviousScreenInFlow(Screen currentScreen) {
        return getPreviousScreenInFlow(currentScreen.getScreenId());
    }

    /**
     * Only screens 1 and 2 have a previous screen, and only while mobile signup is enabled. Every
     * other ID gives NO_SCREEN.
     */
    public int getPreviousScreenInFlow(int currentScreenId) {
        int previousScreenId;
        switch(currentScreenId) {
            case 1:
            case 2:
                if(customization.getMobileSignupEnabled()) {
                    previousScreenId = 15;
                } else {
                    previousScreenId = NO_SCREEN;
                }
                break;
            default:
                previousScreenId = NO_SCREEN;
                break;
        }

        return previousScreenId;
    }

    /**
     * This check runs first, so 16 takes precedence over every later condition.
     */
    protected int checkForOldClient() {
        return configuration.getExitAppBecauseOfOldClient() ? 16 : checkIntroAlreadyShown();
    }

    protected int checkIntroAlreadyShown() {
        return configuration.isIntroAlreadyShown() ? checkCredentialAndGetNextScreen() : 14;
    }

    /**
     * 19 is returned only when interactive setup is on, not yet shown, and PIM is not the only
     * option. Otherwise 4.
     */
    protected int checkSetupAlreadyShown() {
        return (customization.isInteractiveSetupEnabled() && !configuration.isSetupAlreadyShown()
            && !customization.isPIMOnlyAvailable() ? 19 : 4);
    }

    /**
     * Order matters. The subscription screen 18 takes precedence over terms 24, and the setup
     * check runs only when neither applies.
     */
    protected int checkSubscripionScreenAlreadyShown() {
        return (customization.isSubscriptionShownAtLogin() && configuration.getSubscriptionsEnabled()
            && !configuration.isSubscriptionScreenAlreadyShown() ? 18
            : (!configuration.getTermsAndConditionsAccepted() && customization.isTermsAndConditionsShownAtLogin()
            ? 24 : checkSetupAlreadyShown()));
    }

    /**
     * With credentials pending, auth type 1 gives 22 whatever the mobile signup setting is.
     */
    protected int checkCredentialAndGetNextScreen() {
        int nextScreenId;

        if (configuration.getCredentialsCheckPending()) {
            if (configuration.getAuthType() == 1) {
                nextScreenId = 22;
            } else if (customization.getMobileSignupEnabled()) {
                nextScreenId = 15;
            } else {
                nextScreenId = 1;
            }
        } else {

            nextScreenId = checkEmailRequest();
        }
        return nextScreenId;
    }

    /**
     * The chain goes email, then subscription, then setup, and never calls back into earlier
     * checks, so it always ends.
     */
    protected int checkEmailRequest() {
        return customization.isEmailRequestScreenEnabled() && configuration.getEmailRequestPending()
            ? 3 : checkSubscripionScreenAlreadyShown();
    }
}
