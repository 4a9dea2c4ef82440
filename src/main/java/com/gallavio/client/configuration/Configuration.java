/*
 * Keeps every user setting and flow flag in memory and moves them to and from a key-value storage
 * that a subclass supplies through loadKey, saveKey and commit. load reads each key, falling back
 * to the same defaults the fields start with. It then creates the device id and the first-run
 * timestamp if either is missing. save writes every field as text and commits once. Only load and
 * save take the instance lock; getters and setters change memory only and don't lock.
 */
package com.gallavio.client.configuration;

import java.util.UUID;

import com.gallavio.client.customization.Customization;
import com.gallavio.platform.DeviceInfoInterface;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

/**
 * The user's settings and the state of the application flow. Setters change the values in memory
 * only: save() writes them all to the platform's storage, load() reads them back. Values never
 * saved get their defaults, some of them taken from the Customization (the sync URL).
 * Subclasses give the storage, as text values under string keys, and the device information.
 */
public abstract class Configuration {

    private static final String TAG_LOG = Configuration.class.getSimpleName();

    /** The SAPI version until the server has told the real one. */
    public static final String SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN";

    /**
     * These strings are the names in the storage; renaming one leaves the old value unread, so
     * load gives that setting its default.
     */
    private static final String KEY_USERNAME                      = "username";
    private static final String KEY_PASSWORD                      = "password";
    private static final String KEY_AUTH_TYPE                     = "authType";
    private static final String KEY_SYNC_URL                      = "syncUrl";
    private static final String KEY_DEVICE_ID                     = "deviceId";
    private static final String KEY_EMAIL                         = "email";
    private static final String KEY_NEW_ACCOUNT_CREATED           = "newAccountCreated";
    private static final String KEY_INTRO_ALREADY_SHOWN           = "introAlreadyShown";
    private static final String KEY_SETUP_ALREADY_SHOWN           = "setupAlreadyShown";
    private static final String KEY_SUBSCRIPTION_SCREEN_SHOWN     = "subscriptionScreenAlreadyShown";
    private static final String KEY_TERMS_ACCEPTED                = "termsAndConditionsAccepted";
    private static final String KEY_EMAIL_REQUEST_PENDING         = "emailRequestPending";
    private static final String KEY_CREDENTIALS_CHECK_PENDING     = "credentialsCheckPending";
    /**
     * Once saved, a forced logout, disabled user or too-old client flag survives a restart, so the
     * next welcome screen can still see it.
     */
    private static final String KEY_FORCE_LOGOUT_DIALOG           = "forceLogoutDialog";
    private static final String KEY_USER_DISABLED_DIALOG          = "userDisabledDialog";
    private static final String KEY_EXIT_APP_BECAUSE_OF_OLD_CLIENT = "exitAppBecauseOfOldClient";
    private static final String KEY_SAPI_VERSION                  = "sapiVersion";
    private static final String KEY_SUBSCRIPTIONS_ENABLED         = "subscriptionsEnabled";
    private static final String KEY_SYNC_MODE                     = "syncMode";
    private static final String KEY_BANDWIDTH_SAVER_STATUS        = "bandwidthSaverStatus";
    private static final String KEY_ROAMING_SAVER_STATUS          = "roamingSaverStatus";
    private static final String KEY_MEDIA_VERY_FIRST_SYNC         = "mediaVeryFirstSync";
    private static final String KEY_CLOUD_MARK_DISPLAYED          = "cloudMarkDisplayed";
    private static final String KEY_DEVICE_MARK_DISPLAYED         = "deviceMarkDisplayed";
    private static final String KEY_LOG_LEVEL                     = "logLevel";
    private static final String KEY_FIRST_RUN_TIMESTAMP           = "firstRunTimestamp";
    private static final String KEY_LAST_CRASH_REPORT             = "lastCrashReport";
    private static final String KEY_PENDING_ERROR_NOTIFICATIONS   = "pendingErrorNotifications";

    /**
     * Protected so subclasses can use it too; the constructor and load take the default sync URL
     * from it.
     */
    protected final Customization customization;

    /**
     * Start as empty strings, not null, so getCredentialsProvider has values before the first
     * login or load.
     */
    private String  username = "";
    private String  password = "";
    private int     authType = CredentialsProvider.CRED_TYPE_BASIC;
    /**
     * Filled by the constructor from the Customization, so getSyncUrl has a value even before
     * load.
     */
    private String  syncUrl;
    /**
     * Null until load runs; load creates it on the first run and stores it at once.
     */
    private String  deviceId;
    private String  email;
    private boolean newAccountCreated;
    private boolean introAlreadyShown;
    private boolean setupAlreadyShown;
    private boolean subscriptionScreenAlreadyShown;
    private boolean termsAndConditionsAccepted;
    private boolean emailRequestPending;
    /**
     * Starts true so a fresh install, or a storage without this key, still checks the credentials
     * with the server.
     */
    private boolean credentialsCheckPending = true;
    private boolean forceLogoutDialog;
    private boolean userDisabledDialog;
    private boolean exitAppBecauseOfOldClient;
    /**
     * Until the server has told its version, the constant SAPI_VERSION_UNKNOWN is kept and saved
     * as that literal text.
     */
    private String  sapiVersion = SAPI_VERSION_UNKNOWN;
    private boolean subscriptionsEnabled;
    /**
     * syncMode, bandwidthSaverStatus and roamingSaverStatus start at 0, the same value load uses
     * when their keys are missing or unparsable.
     */
    private int     syncMode;
    private int     bandwidthSaverStatus;
    private int     roamingSaverStatus;
    /**
     * These three flags start true, and load uses true as their default too, so a new install
     * counts as a very first sync and shows both marks.
     */
    private boolean mediaVeryFirstSync = true;
    private boolean cloudMarkDisplayed = true;
    private boolean deviceMarkDisplayed = true;
    /**
     * Defaults to Log.INFO both here and in load.
     */
    private int     logLevel = Log.INFO;
    /**
     * 0 means no first run has been recorded yet; load treats 0 as the sign to stamp the current
     * time.
     */
    private long    firstRunTimestamp;
    /**
     * Null until set; save passes the null to saveKey, which removes the key, so load reads null
     * back.
     */
    private String  lastCrashReport;
    private boolean pendingErrorNotifications;

    /**
     * @param customization the product's fixed choices, which give some defaults
     */
    public Configuration(Customization customization) {
        this.customization = customization;
        // The field initializers and this line give the same values that load uses as defaults, so
        // an instance reads the same before and after load on a storage with nothing saved.
        this.syncUrl = customization.getServerUri();
    }

    /**
     * Reads every setting from the storage. On the first run (nothing stored yet) it creates the
     * device id and the first run timestamp and saves them at once, so they never change later.
     */
    public synchronized void load() {
        // Each field is overwritten from the storage, so setters called before load are lost
        // unless save ran in between.
        username                  = loadStringKey(KEY_USERNAME, "");
        password                  = loadStringKey(KEY_PASSWORD, "");
        authType                  = loadIntKey(KEY_AUTH_TYPE, CredentialsProvider.CRED_TYPE_BASIC);
        // A stored URL wins over the Customization's, which is only the fallback.
        syncUrl                   = loadStringKey(KEY_SYNC_URL, customization.getServerUri());
        // A missing deviceId reads as null, which the first-run check below acts on.
        deviceId                  = loadStringKey(KEY_DEVICE_ID, null);
        email                     = loadStringKey(KEY_EMAIL, null);
        newAccountCreated         = loadBooleanKey(KEY_NEW_ACCOUNT_CREATED, false);
        introAlreadyShown         = loadBooleanKey(KEY_INTRO_ALREADY_SHOWN, false);
        setupAlreadyShown         = loadBooleanKey(KEY_SETUP_ALREADY_SHOWN, false);
        subscriptionScreenAlreadyShown = loadBooleanKey(KEY_SUBSCRIPTION_SCREEN_SHOWN, false);
        termsAndConditionsAccepted = loadBooleanKey(KEY_TERMS_ACCEPTED, false);
        emailRequestPending       = loadBooleanKey(KEY_EMAIL_REQUEST_PENDING, false);
        // Unlike the other pending and dialog flags, this one defaults to true, matching its
        // field.
        credentialsCheckPending   = loadBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, true);
        forceLogoutDialog         = loadBooleanKey(KEY_FORCE_LOGOUT_DIALOG, false);
        userDisabledDialog        = loadBooleanKey(KEY_USER_DISABLED_DIALOG, false);
        exitAppBecauseOfOldClient = loadBooleanKey(KEY_EXIT_APP_BECAUSE_OF_OLD_CLIENT, false);
        sapiVersion               = loadStringKey(KEY_SAPI_VERSION, SAPI_VERSION_UNKNOWN);
        subscriptionsEnabled      = loadBooleanKey(KEY_SUBSCRIPTIONS_ENABLED, false);
        syncMode                  = loadIntKey(KEY_SYNC_MODE, 0);
        bandwidthSaverStatus      = loadIntKey(KEY_BANDWIDTH_SAVER_STATUS, 0);
        roamingSaverStatus        = loadIntKey(KEY_ROAMING_SAVER_STATUS, 0);
        mediaVeryFirstSync        = loadBooleanKey(KEY_MEDIA_VERY_FIRST_SYNC, true);
        cloudMarkDisplayed        = loadBooleanKey(KEY_CLOUD_MARK_DISPLAYED, true);
        deviceMarkDisplayed       = loadBooleanKey(KEY_DEVICE_MARK_DISPLAYED, true);
        logLevel                  = loadIntKey(KEY_LOG_LEVEL, Log.INFO);
        // Read as a long, since milliseconds since the epoch exceed the int range.
        firstRunTimestamp         = loadLongKey(KEY_FIRST_RUN_TIMESTAMP, 0);
        lastCrashReport           = loadStringKey(KEY_LAST_CRASH_REPORT, null);
        pendingErrorNotifications = loadBooleanKey(KEY_PENDING_ERROR_NOTIFICATIONS, false);

        // Either missing value counts as a first run, and each is filled only if missing: with a
        // stored id but timestamp 0, the id stays and only the timestamp is new.
        if (deviceId == null || firstRunTimestamp == 0) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "First run: creating the device id and the first run timestamp");
            }
            if (deviceId == null) {
                // A random UUID after the prefix, for 40 characters in all: gal- followed by 36
                // characters of hex digits and dashes.
                deviceId = "gal-" + UUID.randomUUID().toString();
            }
            if (firstRunTimestamp == 0) {
                firstRunTimestamp = System.currentTimeMillis();
            }
            // Saves at once so the values survive a restart; load ignores save's result, so if
            // commit fails the values stay in memory only and the next load creates them again.
            save();
        }
    }

    /**
     * Writes every setting to the storage.
     *
     * @return true if the storage accepted the values
     */
    public synchronized boolean save() {
        // Every field is written on each call, booleans as true or false and numbers in decimal,
        // which are the forms the load helpers parse back; null strings such as an unset email
        // reach saveKey as null and remove the key.
        saveKey(KEY_USERNAME, username);
        saveKey(KEY_PASSWORD, password);
        saveKey(KEY_AUTH_TYPE, String.valueOf(authType));
        // syncUrl is null only if the Customization gave null; then the key is removed and load
        // falls back to the Customization again.
        saveKey(KEY_SYNC_URL, syncUrl);
        saveKey(KEY_DEVICE_ID, deviceId);
        saveKey(KEY_EMAIL, email);
        saveKey(KEY_NEW_ACCOUNT_CREATED, String.valueOf(newAccountCreated));
        saveKey(KEY_INTRO_ALREADY_SHOWN, String.valueOf(introAlreadyShown));
        saveKey(KEY_SETUP_ALREADY_SHOWN, String.valueOf(setupAlreadyShown));
        saveKey(KEY_SUBSCRIPTION_SCREEN_SHOWN, String.valueOf(subscriptionScreenAlreadyShown));
        saveKey(KEY_TERMS_ACCEPTED, String.valueOf(termsAndConditionsAccepted));
        saveKey(KEY_EMAIL_REQUEST_PENDING, String.valueOf(emailRequestPending));
        saveKey(KEY_CREDENTIALS_CHECK_PENDING, String.valueOf(credentialsCheckPending));
        saveKey(KEY_FORCE_LOGOUT_DIALOG, String.valueOf(forceLogoutDialog));
        saveKey(KEY_USER_DISABLED_DIALOG, String.valueOf(userDisabledDialog));
        saveKey(KEY_EXIT_APP_BECAUSE_OF_OLD_CLIENT, String.valueOf(exitAppBecauseOfOldClient));
        saveKey(KEY_SAPI_VERSION, sapiVersion);
        saveKey(KEY_SUBSCRIPTIONS_ENABLED, String.valueOf(subscriptionsEnabled));
        saveKey(KEY_SYNC_MODE, String.valueOf(syncMode));
        saveKey(KEY_BANDWIDTH_SAVER_STATUS, String.valueOf(bandwidthSaverStatus));
        saveKey(KEY_ROAMING_SAVER_STATUS, String.valueOf(roamingSaverStatus));
        saveKey(KEY_MEDIA_VERY_FIRST_SYNC, String.valueOf(mediaVeryFirstSync));
        saveKey(KEY_CLOUD_MARK_DISPLAYED, String.valueOf(cloudMarkDisplayed));
        saveKey(KEY_DEVICE_MARK_DISPLAYED, String.valueOf(deviceMarkDisplayed));
        saveKey(KEY_LOG_LEVEL, String.valueOf(logLevel));
        saveKey(KEY_FIRST_RUN_TIMESTAMP, String.valueOf(firstRunTimestamp));
        saveKey(KEY_LAST_CRASH_REPORT, lastCrashReport);
        saveKey(KEY_PENDING_ERROR_NOTIFICATIONS, String.valueOf(pendingErrorNotifications));

        // One commit for all the values; a false result is logged at ERROR and returned to the
        // caller.
        boolean res = commit();
        // The isLoggable check keeps the message out of the log when ERROR is filtered; the result
        // is returned either way.
        if (!res && Log.isLoggable(Log.ERROR)) {
            Log.error(TAG_LOG, "Cannot save the configuration");
        }
        return res;
    }

    /**
     * Reads a value from the storage.
     *
     * @param key the setting's key
     * @return the stored text, or null if the key has no value
     */
    protected abstract String loadKey(String key);

    /**
     * Puts a value in the storage; it is written by the next commit().
     *
     * @param key the setting's key
     * @param value the text to store; null removes the key
     */
    protected abstract void saveKey(String key, String value);

    /**
     * Writes the values given to saveKey since the last commit.
     *
     * @return true if they were written
     */
    protected abstract boolean commit();

    /**
     * @return information about the device that the application runs on
     */
    public abstract DeviceInfoInterface getDeviceInfo();

    /**
     * Only a missing key gives the default; any stored text, even empty, is returned as it is.
     */
    private String loadStringKey(String key, String defaultValue) {
        String value = loadKey(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Only the exact text true reads as true; a stored TRUE, 1 or any other text reads as false,
     * not as the default, while a missing key gives the default.
     */
    private boolean loadBooleanKey(String key, boolean defaultValue) {
        String value = loadKey(key);
        return value != null ? "true".equals(value) : defaultValue;
    }

    /**
     * Text that isn't a decimal int, such as 2.0 or a value out of int range, is logged and
     * replaced by the default, so a corrupt syncMode reads as 0.
     */
    private int loadIntKey(String key, int defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid value for " + key + ": " + value);
            return defaultValue;
        }
    }

    /**
     * For firstRunTimestamp an unparsable value gives 0, which makes load treat the run as a first
     * run and stamp the current time.
     */
    private long loadLongKey(String key, long defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid value for " + key + ": " + value);
            return defaultValue;
        }
    }

    /**
     * @return the credentials of the user, of the kind given by the auth type
     */
    public CredentialsProvider getCredentialsProvider() {
        // Builds a new provider from the current in-memory values on every call, so a setter's
        // change shows at once, saved or not.
        return new CredentialsProvider(authType, new BasicCredentials(username, password));
    }

    /**
     * @return the account name, empty before the first login
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the account name
     */
    public void setUsername(String username) {
        // Memory only: the change reaches the storage at the next save, and a load before that
        // puts the stored value back.
        this.username = username;
    }

    /**
     * @return the account password, empty before the first login
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the account password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return how the user signs in: 0 user name and password, 1 OAuth2
     *         (the CredentialsProvider.CRED_TYPE_* values)
     */
    public int getAuthType() {
        return authType;
    }

    /**
     * @param authType 0 user name and password, 1 OAuth2
     */
    public void setAuthType(int authType) {
        // Any int is accepted; only 0 and 1 are described, and no check is made here.
        this.authType = authType;
    }

    /**
     * @return the server's sync URL; the Customization's server URI until set
     */
    public String getSyncUrl() {
        return syncUrl;
    }

    /**
     * @param syncUrl the server's sync URL
     */
    public void setSyncUrl(String syncUrl) {
        // No check on the URL; once saved, it replaces the Customization's server URI as load's
        // result.
        this.syncUrl = syncUrl;
    }

    /**
     * @return the id of this installation, created on the first run
     */
    public String getDeviceId() {
        // Null before load; after load it holds the id created on the first run.
        return deviceId;
    }

    /**
     * @return the user's email address, or null if never given
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the user's email address
     */
    public void setEmail(String email) {
        // null is allowed and, once saved, removes the stored email.
        this.email = email;
    }

    /**
     * @param newAccountCreated true once the user's new account has been completed
     */
    public void setNewAccountCreated(boolean newAccountCreated) {
        this.newAccountCreated = newAccountCreated;
    }

    /**
     * @return true once the intro screen has been left
     */
    public boolean isIntroAlreadyShown() {
        return introAlreadyShown;
    }

    /**
     * @param introAlreadyShown true once the intro screen has been left
     */
    public void setIntroAlreadyShown(boolean introAlreadyShown) {
        this.introAlreadyShown = introAlreadyShown;
    }

    /**
     * @return true once the interactive setup has been shown
     */
    public boolean isSetupAlreadyShown() {
        return setupAlreadyShown;
    }

    /**
     * @return true once the subscription screen has been shown in the login flow
     */
    public boolean isSubscriptionScreenAlreadyShown() {
        return subscriptionScreenAlreadyShown;
    }

    /**
     * @param shown true once the subscription screen has been shown in the login flow
     */
    public void setSubscriptionScreenAlreadyShown(boolean shown) {
        this.subscriptionScreenAlreadyShown = shown;
    }

    /**
     * @return true once the user has accepted the terms and conditions
     */
    public boolean getTermsAndConditionsAccepted() {
        return termsAndConditionsAccepted;
    }

    /**
     * @param accepted true once the user has accepted the terms and conditions
     */
    public void setTermsAndConditionsAccepted(boolean accepted) {
        this.termsAndConditionsAccepted = accepted;
    }

    /**
     * @return true while the user still has to give an email address
     */
    public boolean getEmailRequestPending() {
        return emailRequestPending;
    }

    /**
     * @param emailRequestPending true while the user still has to give an email address
     */
    public void setEmailRequestPending(boolean emailRequestPending) {
        this.emailRequestPending = emailRequestPending;
    }

    /**
     * @return true until the server has accepted the user's credentials (true on a new install
     *         and after a logout)
     */
    public boolean getCredentialsCheckPending() {
        return credentialsCheckPending;
    }

    /**
     * @param credentialsCheckPending false once the server has accepted the credentials
     */
    public void setCredentialsCheckPending(boolean credentialsCheckPending) {
        // Once set to false and saved, load reads false; with the key missing it reads true.
        this.credentialsCheckPending = credentialsCheckPending;
    }

    /**
     * @return true if the last session was logged out because the server refused the
     *         credentials (HTTP 401) and the user has not been told yet
     */
    public boolean getForceLogoutDialog() {
        return forceLogoutDialog;
    }

    /**
     * @param forceLogoutDialog true to tell the user, at the next welcome screen, of a forced
     *        logout
     */
    public void setForceLogoutDialog(boolean forceLogoutDialog) {
        this.forceLogoutDialog = forceLogoutDialog;
    }

    /**
     * @return true if the server reported the user as disabled (HTTP 403) and the user has not
     *         been told yet
     */
    public boolean getUserDisabledDialog() {
        return userDisabledDialog;
    }

    /**
     * @param userDisabledDialog true to tell the user, at the next welcome screen, that the
     *        account is disabled
     */
    public void setUserDisabledDialog(boolean userDisabledDialog) {
        this.userDisabledDialog = userDisabledDialog;
    }

    /**
     * @return true if the server no longer accepts this client version, so the application
     *         must exit
     */
    public boolean getExitAppBecauseOfOldClient() {
        return exitAppBecauseOfOldClient;
    }

    /**
     * @param exit true if the server no longer accepts this client version
     */
    public void setExitAppBecauseOfOldClient(boolean exit) {
        this.exitAppBecauseOfOldClient = exit;
    }

    /**
     * @return the server's SAPI version, or SAPI_VERSION_UNKNOWN until the server has told it
     */
    public String getSapiVersion() {
        return sapiVersion;
    }

    /**
     * @param sapiVersion the server's SAPI version
     */
    public void setSapiVersion(String sapiVersion) {
        // Any text is stored as given; only SAPI_VERSION_UNKNOWN marks the unknown state.
        this.sapiVersion = sapiVersion;
    }

    /**
     * @return true if the server offers subscription plans
     */
    public boolean getSubscriptionsEnabled() {
        return subscriptionsEnabled;
    }

    /**
     * @param subscriptionsEnabled true if the server offers subscription plans
     */
    public void setSubscriptionsEnabled(boolean subscriptionsEnabled) {
        this.subscriptionsEnabled = subscriptionsEnabled;
    }

    /**
     * @return the sync mode: 0 automatic (local changes are pushed as they happen), any other
     *         value manual
     */
    public int getSyncMode() {
        return syncMode;
    }

    /**
     * @param syncMode 0 automatic, any other value manual
     */
    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    /**
     * @return the bandwidth saver status; 2 keeps new media out of the uploads
     */
    public int getBandwidthSaverStatus() {
        return bandwidthSaverStatus;
    }

    /**
     * @param bandwidthSaverStatus the bandwidth saver status; 2 keeps new media out of the uploads
     */
    public void setBandwidthSaverStatus(int bandwidthSaverStatus) {
        this.bandwidthSaverStatus = bandwidthSaverStatus;
    }

    /**
     * @return the roaming saver status; 2 blocks connections while roaming
     */
    public int getRoamingSaverStatus() {
        return roamingSaverStatus;
    }

    /**
     * @param roamingSaverStatus the roaming saver status; 2 blocks connections while roaming
     */
    public void setRoamingSaverStatus(int roamingSaverStatus) {
        this.roamingSaverStatus = roamingSaverStatus;
    }

    /**
     * @return true until the first media have been shown after the very first sync
     */
    public boolean getMediaVeryFirstSync() {
        return mediaVeryFirstSync;
    }

    /**
     * @param mediaVeryFirstSync false once the first media have been shown
     */
    public void setMediaVeryFirstSync(boolean mediaVeryFirstSync) {
        this.mediaVeryFirstSync = mediaVeryFirstSync;
    }

    /**
     * @return true if thumbnails of items stored only in the cloud carry a mark
     */
    public boolean isCloudMarkDisplayed() {
        return cloudMarkDisplayed;
    }

    /**
     * @param cloudMarkDisplayed true to mark the items stored only in the cloud
     */
    public void setCloudMarkDisplayed(boolean cloudMarkDisplayed) {
        this.cloudMarkDisplayed = cloudMarkDisplayed;
    }

    /**
     * @return true if thumbnails of items stored only on the device carry a mark
     */
    public boolean isDeviceMarkDisplayed() {
        return deviceMarkDisplayed;
    }

    /**
     * @param deviceMarkDisplayed true to mark the items stored only on the device
     */
    public void setDeviceMarkDisplayed(boolean deviceMarkDisplayed) {
        this.deviceMarkDisplayed = deviceMarkDisplayed;
    }

    /**
     * @return the log level that the application starts its log at
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel the log level that the application starts its log at
     */
    public void setLogLevel(int logLevel) {
        // Saved and read back like the other ints; a non-numeric stored value falls back to
        // Log.INFO.
        this.logLevel = logLevel;
    }

    /**
     * @return the time of the first run, in milliseconds since the epoch
     */
    public long getFirstRunTimestamp() {
        // 0 before load has run.
        return firstRunTimestamp;
    }

    /**
     * @return the stack trace of the last crash, or null if none was recorded
     */
    public String getLastCrashReport() {
        return lastCrashReport;
    }

    /**
     * @param lastCrashReport the stack trace of the last crash
     */
    public void setLastCrashReport(String lastCrashReport) {
        // A stack trace is stored as one value under its key; null removes it at the next save.
        this.lastCrashReport = lastCrashReport;
    }

    /**
     * @param pending true if there are error notifications that the user has not seen
     */
    public void setPendingErrorNotifications(boolean pending) {
        this.pendingErrorNotifications = pending;
    }

    /**
     * Sent on the bus when a setting changes, so that views can follow it. The type tells what
     * changed (4: a source was enabled or disabled, the source being its plugin; 5: the
     * cloud/device marks).
     */
    public static class ConfigurationChangeMessage extends BusMessage {

        /**
         * type and source are final, so a message can't change after it is built.
         */
        private final int type;
        private final Object source;

        /**
         * @param type what changed
         * @param source the object the change is about (a source plugin for type 4), or null
         */
        public ConfigurationChangeMessage(int type, Object source) {
            // Null is passed up to BusMessage; the fields below carry the change.
            super(null);
            this.type = type;
            this.source = source;
        }

        /**
         * @return what changed
         */
        public int getType() {
            return type;
        }

        /**
         * @return the object the change is about, or null
         */
        public Object getSource() {
            return source;
        }
    }
}
