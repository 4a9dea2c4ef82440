/*
 * Checks which screen id AppFlowNavigator returns next or previous, over a real loaded
 * AndroidConfiguration and AndroidCustomization. Each step sets or clears one configuration flag
 * and asserts the new id. The first test always starts from screen 0. The second asks from the ids
 * of later screens, to show where each one rejoins the chain. NO_SCREEN is the answer when nothing
 * follows or precedes.
 */
package com.gallavio.client.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;

/**
 * The application flow over the real configuration and customization: each configuration flag
 * moves the flow on by one screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowNavigatorTest {

    private AndroidConfiguration cfg;
    private AppFlowNavigator navigator;

    @Before
    public void setUp() {
        AndroidCustomization customization = new AndroidCustomization();
        cfg = new AndroidConfiguration(RuntimeEnvironment.getApplication(), customization);
        cfg.load();
        navigator = new AppFlowNavigator(cfg, customization);
    }

    @Test
    public void newUserWalksTheWholeChainFromTheSplash() {
        cfg.setSubscriptionsEnabled(true);
        cfg.setEmailRequestPending(true);
        cfg.setExitAppBecauseOfOldClient(true);
        // With the old-client exit flag set, 0 leads to 16 even though the intro, credentials,
        // email and subscription steps are all still pending, so this flag is checked first.
        assertEquals(16, navigator.getNextScreenInFlow(0));
        cfg.setExitAppBecauseOfOldClient(false);
        // Once the exit flag is cleared, 14 comes next, and setting introAlreadyShown is what
        // moves the answer on from 14.
        assertEquals(14, navigator.getNextScreenInFlow(0));
        cfg.setIntroAlreadyShown(true);
        // credentials pending: welcome (mobile signup is on), or OAuth2 for auth type 1
        assertEquals(15, navigator.getNextScreenInFlow(0));
        // Asking from 14 gives the same 15 that 0 now gives, so 14's successor is chosen by the
        // same flags.
        assertEquals(15, navigator.getNextScreenInFlow(14));
        cfg.setAuthType(1);
        assertEquals(22, navigator.getNextScreenInFlow(0));
        cfg.setCredentialsCheckPending(false);
        // Each cleared flag below moves the answer from 0 one step further: 3, then 18, 24 and
        // finally 4.
        assertEquals(3, navigator.getNextScreenInFlow(0));
        cfg.setEmailRequestPending(false);
        assertEquals(18, navigator.getNextScreenInFlow(0));
        cfg.setSubscriptionScreenAlreadyShown(true);
        assertEquals(24, navigator.getNextScreenInFlow(0));
        cfg.setTermsAndConditionsAccepted(true);
        // interactive setup is off, so the main screen follows
        assertEquals(4, navigator.getNextScreenInFlow(0));
    }

    @Test
    public void laterScreensJoinTheChainAtTheirStep() {
        cfg.setIntroAlreadyShown(true);
        cfg.setCredentialsCheckPending(false);
        cfg.setEmailRequestPending(true);
        cfg.setSubscriptionsEnabled(true);
        // Screens 1 and 22 both go to 3, the step that the still-pending email request selects.
        assertEquals(3, navigator.getNextScreenInFlow(1));
        assertEquals(3, navigator.getNextScreenInFlow(22));
        assertEquals(18, navigator.getNextScreenInFlow(3));
        // With subscriptions on, 3 and 24 both lead to 18.
        assertEquals(18, navigator.getNextScreenInFlow(24));
        // the subscription screen goes on past the terms check, to the setup check
        assertEquals(4, navigator.getNextScreenInFlow(18));
        cfg.setSubscriptionsEnabled(false);
        // With subscriptions off, 3 skips 18 and goes to 24, and 19 goes straight to 4.
        assertEquals(24, navigator.getNextScreenInFlow(3));
        assertEquals(4, navigator.getNextScreenInFlow(19));
        // 4 is the end of the chain.
        assertEquals(AppFlowNavigator.NO_SCREEN, navigator.getNextScreenInFlow(4));

        // Going back from 1 gives 15, and from 3 there is no earlier screen.
        assertEquals(15, navigator.getPreviousScreenInFlow(1));
        assertEquals(AppFlowNavigator.NO_SCREEN, navigator.getPreviousScreenInFlow(3));
    }
}
