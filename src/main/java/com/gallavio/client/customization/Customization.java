/*
 * Holds product-wide constants: the server pages, which flow screens and features are on, upload
 * and push limits, and the remote type and default sync mode of each media source. It also
 * classifies file extensions into audio, video, picture, document and archive through one
 * case-insensitive lookup. Icons and colours are abstract and come from a platform subclass.
 */
package com.gallavio.client.customization;

import com.gallavio.client.ui.Bitmap;

/**
 * The product's fixed choices: which screens of the flow exist, the server's default address and
 * its web pages, limits and defaults of the media sources. Platform subclasses give the icons and
 * colours.
 */
public abstract class Customization {

    /** Address of the server that the defaults below point to (the server stand-in's port). */
    private static final String SERVER_ADDRESS = "http://127.0.0.1:8080";

    /**
     * This list and the four below share no extension, so a given extension matches at most one
     * category.
     */
    private static final String[] AUDIO_EXTENSIONS = {
        "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "amr", "mid", "midi"
    };
    private static final String[] VIDEO_EXTENSIONS = {
        "mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi", "mov", "wmv", "mpg", "mpeg"
    };
    private static final String[] PICTURE_EXTENSIONS = {
        "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff"
    };
    private static final String[] DOCUMENT_EXTENSIONS = {
        "pdf", "doc", "docx", "odt", "rtf", "txt", "xls", "xlsx", "ods", "csv", "ppt", "pptx",
        "odp", "htm", "html"
    };
    private static final String[] ARCHIVE_EXTENSIONS = {
        "zip", "rar", "7z", "tar", "gz", "tgz", "bz2"
    };

    /**
     * @return the default sync URL of the server; the configuration's sync URL setting
     *         overrides it
     */
    public String getServerUri() {
        // Every server page is built from SERVER_ADDRESS, so changing that constant moves all of
        // them together.
        return SERVER_ADDRESS + "/sync";
    }

    /**
     * @return the web page where a new account is created, when sign-up goes through an external
     *         URL
     */
    public String getSignupUrl() {
        return SERVER_ADDRESS + "/signup";
    }

    /**
     * @return the web page with the terms and conditions
     */
    public String getTermsAndConditionsUrl() {
        return SERVER_ADDRESS + "/terms";
    }

    /**
     * @return the web page with the privacy policy
     */
    public String getPrivacyPolicyUrl() {
        return SERVER_ADDRESS + "/privacy";
    }

    /**
     * @return the web portal where the user sees the synchronized items
     */
    public String getPortalUrl() {
        // The portal is the bare server address, with no path.
        return SERVER_ADDRESS;
    }

    /**
     * @return the page that the OAuth2 web flow shows after the user logs out in it
     */
    public String getOAuth2LoggedOutUrl() {
        return SERVER_ADDRESS + "/oauth2/logged-out";
    }

    /**
     * @return true if a new user may sign up from the device: the welcome screen is shown before
     *         the login
     */
    public boolean getMobileSignupEnabled() {
        // Always true here; like the other fixed flags below, a subclass can override it to change
        // the flow.
        return true;
    }

    /**
     * @return true if sign-up goes through the external sign-up URL instead of a sign-up screen
     */
    public boolean isSignupFromExternalUrlAvailable() {
        return true;
    }

    /**
     * @return true if the user is asked for an email address after the login, when the account
     *         has none
     */
    public boolean isEmailRequestScreenEnabled() {
        return true;
    }

    /**
     * @return true if the terms and conditions are shown at the login, until accepted
     */
    public boolean isTermsAndConditionsShownAtLogin() {
        return true;
    }

    /**
     * @return true if the subscription plans are shown once at the login, when the server has
     *         any
     */
    public boolean isSubscriptionShownAtLogin() {
        return true;
    }

    /**
     * @return true if the user may buy a subscription plan from the application
     */
    public boolean isSubscriptionButtonAvailable() {
        return true;
    }

    /**
     * @return true if the upgrade goes through an external web page instead of the subscription
     *         screen; this product has no such page
     */
    public boolean isExternalUpgradeLinkUrl() {
        // Fixed false, so the subscription screen is used for upgrades.
        return false;
    }

    /**
     * @return true if an interactive setup follows the login; this product has none
     */
    public boolean isInteractiveSetupEnabled() {
        return false;
    }

    /**
     * @return true if the product syncs only contacts, calendar and messages (no media)
     */
    public boolean isPIMOnlyAvailable() {
        return false;
    }

    /**
     * @return true if media are streamed over plain HTTP only, so https links are turned into
     *         http
     */
    public boolean isStreamingOverHttpOnly() {
        return false;
    }

    /**
     * @return true if the bandwidth saver applies to the media sources
     */
    public boolean useBandwidthSaverMedia() {
        return true;
    }

    /**
     * @return true if a change in one source pushes every enabled source, false to push only
     *         that source
     */
    public boolean getTriggerC2SPushForAllSources() {
        // False means a local change pushes only the source it belongs to.
        return false;
    }

    /**
     * @return the time to wait, in milliseconds, after a local change before pushing it to the
     *         server, so that changes made together go in one sync
     */
    public int getC2SPushDelay() {
        // 5000 ms is 5 seconds: changes made within that time of each other can go in one push.
        return 5000;
    }

    /**
     * @return the name of the application's folder in the storage card root
     */
    public String getDefaultFilesSDCardDir() {
        // A bare folder name, with no path separators.
        return "Gallavio";
    }

    /**
     * @return the largest item, in bytes, that the sources upload
     */
    public long getMaxAllowedFileSizeForItems() {
        // 1024 × 1024 × 1024 bytes is 1 GiB, 1073741824 bytes; the long literals keep the product
        // in long arithmetic.
        return 1024L * 1024L * 1024L;
    }

    /**
     * @return the smallest gap, in dip, between the thumbnails of a source's full view
     */
    public int getMinDetailedThumbnailPadding() {
        // A detailed view allows a gap of at least 2 dip, tighter than the summary rows' 6.
        return 2;
    }

    /**
     * @return the smallest gap, in dip, between the thumbnails of the main screen's summary rows
     */
    public int getMinSummaryThumbnailPadding() {
        return 6;
    }

    /**
     * @param sourceId the id of a media source (16 pictures, 128 videos, 256 files, 512 music)
     * @return the source's remote URI on the server (its SAPI data type), or null for other ids
     */
    public String getDefaultSourceUri(int sourceId) {
        // Maps 16 to "picture", 128 to "video", 256 to "file" and 512 to "audio".
        switch (sourceId) {
            case 16:
                return "picture";
            case 128:
                return "video";
            case 256:
                return "file";
            case 512:
                return "audio";
            default:
                // Any other id, including the PIM sources, has no default remote URI.
                return null;
        }
    }

    /**
     * @param sourceId the id of a media source
     * @return the source's default sync mode, with the values of the configuration's sync mode:
     *         0 automatic
     */
    public int getDefaultSourceSyncMode(int sourceId) {
        // The id is ignored, so every source starts in mode 0.
        return 0;
    }

    /**
     * @param extension a file name extension, without the dot
     * @return true if files with this extension are audio
     */
    public boolean isAudio(String extension) {
        // Public, unlike the other category checks, which are protected.
        return hasExtension(AUDIO_EXTENSIONS, extension);
    }

    /**
     * @param extension a file name extension, without the dot
     * @return true if files with this extension are videos
     */
    protected boolean isVideo(String extension) {
        return hasExtension(VIDEO_EXTENSIONS, extension);
    }

    /**
     * @param extension a file name extension, without the dot
     * @return true if files with this extension are pictures
     */
    protected boolean isPicture(String extension) {
        return hasExtension(PICTURE_EXTENSIONS, extension);
    }

    /**
     * @param extension a file name extension, without the dot
     * @return true if files with this extension are documents (text, sheets, slides)
     */
    protected boolean isDocument(String extension) {
        return hasExtension(DOCUMENT_EXTENSIONS, extension);
    }

    /**
     * @param extension a file name extension, without the dot
     * @return true if files with this extension are archives
     */
    protected boolean isArchive(String extension) {
        return hasExtension(ARCHIVE_EXTENSIONS, extension);
    }

    /**
     * Compares whole strings, so "JPG" matches "jpg" but ".jpg" or "photo.jpg" does not.
     */
    private boolean hasExtension(String[] extensions, String extension) {
        // A null extension belongs to no category.
        if (extension == null) {
            return false;
        }
        for (int i = 0; i < extensions.length; ++i) {
            if (extensions[i].equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sourceId the id of a media source
     * @return the image shown in place of an item of the source that has no picture of its own
     */
    public abstract Bitmap getSourcePlaceHolderIcon(int sourceId);

    /**
     * @return the logo of who powers the application, shown in the about screen
     */
    public abstract Bitmap getPoweredByLogo();

    /**
     * @param extension a file name extension, without the dot
     * @return the icon shown for a file with this extension
     */
    public abstract Bitmap getFilePreviewIcon(String extension);

    /**
     * @param extension a file name extension, without the dot
     * @return the colour resource painted behind the thumbnail of a file with this extension
     */
    public abstract int getFileThumbnailIconColor(String extension);
}
