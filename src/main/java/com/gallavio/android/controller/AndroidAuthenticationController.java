package com.gallavio.android.controller;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExternalAccountManager;
import com.gallavio.android.source.media.MediaDirectoryScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.android.source.pim.calendar.CalendarManager;
import com.gallavio.android.source.pim.contact.GallavioContactManager;
import com.gallavio.android.source.pim.sms.SmsManager;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The Android-specific authentication controller.
 */
public class AndroidAuthenticationController extends AuthenticationController {

    /**
     * Broadcast action sent after every login so receivers can react to the account change.
     */
    private static final String ACCOUNT_CHANGE_LISTENER = "com.gallavio.android.ACCOUNT_CHANGE_LISTENER";

    private static final String TAG_LOG = AndroidAuthenticationController.class.getSimpleName();

    /**
     * Media sources whose first scan was started during login. Every access is synchronized on the
     * set, and authentication completes once it becomes empty.
     */
    private final Set<SourcePlugin> sourcesToScan = new HashSet<SourcePlugin>();
    private AccountAuthenticatorActivity authenticatorActivity;
    private Context appContext;
    /**
     * True once every scan of the login has been started, until the listener takes the completion.
     * Read and changed under the sourcesToScan lock, so completion runs once even when both the
     * scan loop and the listener find the set empty.
     */
    private boolean pendingAuthentication;

    private ScannerListener scannerListener;

    public AndroidAuthenticationController(Screen authenticationScreen, Controller controller, Context appContext) {
        super(authenticationScreen, controller);
        // The UI screen must be an AccountAuthenticatorActivity. It serves as the context for
        // account lookup and creation, so any other screen is rejected with
        // IllegalArgumentException.
        if (authenticationScreen.getUiScreen() instanceof AccountAuthenticatorActivity) {
            this.authenticatorActivity = (AccountAuthenticatorActivity)authenticationScreen.getUiScreen();
        } else {
            throw new IllegalArgumentException("Screen must be an AccountAuthenticatorActivity");
        }
        this.appContext = appContext;
    }

    /**
     * Additional tasks to be performed after a successful login:
     *
     * 1) Adds the Gallavio account to the Android account manager
     * 2) Scans the media sources to import their items for first sync (if needed and if requested)
     * 3) Deletes from the device all PIM items  when we log into a different Gallavio
     * account
     * 4) Resets the external account manager
     */
    @Override
    protected void performPostLoginTasks(String username, boolean accountChanged) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }
        Account nativeAccount = AndroidAccountManager.getNativeAccount(authenticatorActivity);

        // A native account is created, and the device's PIM data wiped, when the user logs into a
        // different account or no native account exists yet.
        if (accountChanged || nativeAccount == null) {

            AndroidAccountManager.addNewGallavioAccount(authenticatorActivity, username, authenticatorActivity);

            // The user has changed the credentials, so the user data must be
            // reset
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Account changed -> reset user data");
            }
            resetUserData();
        }

        ExternalAccountManager externalAccountManager = AppInitializer.getInstance(authenticatorActivity).getExternalAccountManager();

        externalAccountManager.reset();

        Intent accountChangeIntent = new Intent();
        accountChangeIntent.setAction(ACCOUNT_CHANGE_LISTENER);
        appContext.sendBroadcast(accountChangeIntent);

        // False until every scan has been started (below), so a scan that ends while the loop
        // still adds sources does not complete authentication early.
        pendingAuthentication = false;

        scannerListener = new ScannerListener(username, accountChanged);
        // Registered before any scan is started so no completion message is missed. It is
        // unregistered in completeAuthentication.
        Bus.getInstance().registerMessageHandler(MediaDirectoryScanner.ScanMessage.class, scannerListener);

        sourcePluginManager.getWorkingSources();
        Enumeration<SourcePlugin> sources = sourcePluginManager.getWorkingSources();

        // Scan all the media
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof MediaSourcePlugin) {
                // Make sure the media scan is done from scratch
                MediaSourcePlugin mediaSource = (MediaSourcePlugin) source;
                ((MediaSourcePluginConfig)mediaSource.getConfig()).setFirstScanDone(false);

                MediaDirectoryScanner scanner = mediaSource.getMediaDirectoryScanner();
                if(scanner != null) {
                    int numItemsToImport = mediaSource.getNumberOfItemsToImportOnVeryFirstSync();
                    // A source is scanned only if it has items to import on the very first sync
                    // and media very-first-sync is enabled.
                    if (numItemsToImport > 0 && controller.getConfiguration().getMediaVeryFirstSync()) {
                        // The source is added before scan() is called. If a completion message
                        // arrived first, it would remove nothing and could find the set empty,
                        // completing too early and leaving this source behind.
                        synchronized(sourcesToScan) {
                            sourcesToScan.add(source);
                        }
                        scanner.scan(true, numItemsToImport, true, false);
                    }
                }
            }
        }

        boolean isEmpty = false;
        synchronized(sourcesToScan) {
            isEmpty = sourcesToScan.isEmpty();
            pendingAuthentication = !isEmpty;
        }
        // If no scan is left, authentication completes here. Otherwise the listener completes
        // it when the last scanned source reports.
        if(isEmpty) {
            completeAuthentication(username, accountChanged);
        }
    }

    /**
     * Reset all user data. Delete PIM items.
     */
    @Override
    protected void resetUserData() {
        // The base reset runs first. An IOException from a manager is only logged, and the other
        // deletions still run.
        super.resetUserData();
        try {
            new GallavioContactManager(appContext).deleteAll();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to reset PIM data", ex);
        }
        try {
            new CalendarManager(appContext).deleteAll();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to reset PIM data", ex);
        }
        try {
            new SmsManager(appContext).deleteAll();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to reset PIM data", ex);
        }
    }

    /**
     * Clears the pending flag and unregisters the listener before running the base post-login
     * tasks. Scan messages arriving afterwards therefore trigger nothing.
     */
    private void completeAuthentication(String username, boolean accountChanged) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Scan is completed, about to complete authentication");
        }

        pendingAuthentication = false;

        Bus.getInstance().unregisterMessageHandler(MediaDirectoryScanner.ScanMessage.class, scannerListener);

        super.performPostLoginTasks(username, accountChanged);
    }

    private class ScannerListener implements BusMessageHandler {

        private String username;
        private boolean accountChanged;

        public ScannerListener(String username, boolean accountChanged) {
            this.username = username;
            this.accountChanged = accountChanged;
        }

        @Override
        public void receiveMessage(BusMessage message) {
            // Messages with any other code are ignored, so a source leaves the set only through
            // one of these two codes.
            if (message instanceof MediaDirectoryScanner.ScanMessage) {
                MediaDirectoryScanner.ScanMessage mediaMessage = (MediaDirectoryScanner.ScanMessage)message;

                // Scan completed and failed are treated in the same way
                if (mediaMessage.getCode() == MediaDirectoryScanner.ScanMessage.FIRST_IMPORT_COMPLETED ||
                    mediaMessage.getCode() == MediaDirectoryScanner.ScanMessage.SCAN_COMPLETED) {
                    SourcePlugin sourcePlugin = mediaMessage.getSourcePlugin();

                    boolean isEmpty = false;
                    synchronized(sourcesToScan) {
                        sourcesToScan.remove(sourcePlugin);
                        isEmpty = sourcesToScan.isEmpty() && pendingAuthentication;
                        pendingAuthentication = pendingAuthentication && !isEmpty;
                    }
                    if(isEmpty) {
                        completeAuthentication(username, accountChanged);
                    }
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // Messages are handled on the thread that posts them, not on a separate one.
            return false;
        }
    }
}
