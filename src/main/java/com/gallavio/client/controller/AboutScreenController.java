/*
 * Fills the about screen from two objects held by the Controller: Localization gives every label
 * by key, and Customization gives the logo and the two policy URLs. Only initScreen does work, and
 * it hands each section to the screen through its own add call.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AboutScreen;

/**
 * Fills the about screen: who powers the application, its version, the links to the terms and
 * the privacy policy, the copyright.
 */
public class AboutScreenController {

    protected final AboutScreen screen;
    protected final Controller controller;

    /**
     * @param screen the about screen
     * @param controller the application controller
     */
    public AboutScreenController(AboutScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
    }

    /**
     * Shows the texts of the screen.
     *
     * @param version the application's version
     */
    public void initScreen(String version) {
        Localization localization = controller.getLocalization();
        Customization customization = controller.getCustomization();
        screen.addPoweredByText(localization.getLanguage("about_powered_by"));
        screen.addPoweredByLogo(customization.getPoweredByLogo());
        // The localized label and the given version are joined with one space. For example, a
        // label "Version" and "10.2" give "Version 10.2".
        screen.addApplicationVersion(localization.getLanguage("about_version") + " " + version);
        // Passes the section title first, then each link's label paired with its URL, with the
        // terms before the privacy policy.
        screen.addTermsAndCondition(localization.getLanguage("common_lblTermsAndConditions"),
                localization.getLanguage("about_terms_link"), customization.getTermsAndConditionsUrl(),
                localization.getLanguage("about_privacy_link"), customization.getPrivacyPolicyUrl());
        screen.addCopyright(localization.getLanguage("about_copyright"));
    }
}
