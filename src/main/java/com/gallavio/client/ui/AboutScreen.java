package com.gallavio.client.ui;

public interface AboutScreen extends Screen {
    void addPoweredByText(String text);
    void addPoweredByLogo(Bitmap image);
    void addApplicationVersion(String version);
    /**
     * Each of the two links is passed as a display text and URL pair.
     */
    void addTermsAndCondition(String title, String link1Text, String link1Url, String link2Text, String link2Url);
    void addCopyright(String text);
}
