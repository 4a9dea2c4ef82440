/*
 * Launcher activity that shows the splash layout while the backend is initialized off the UI
 * thread, then hands over to the next screen in the app flow. When the activity is not the task
 * root for a launcher or share intent, onCreate passes any shared files to a background handler
 * and finishes. Otherwise it starts InitializationRunnable, which gets the controller, processes
 * incoming shares and then starts SplashScreenTimer on the UI thread. The timer launches storage
 * monitors, the server capability check and the external service refresh. It then waits two
 * seconds or until a tap, and navigates unless onDestroy has already set screenClosed. Without an
 * SD card, a dialog is shown whose button finishes the activity.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.IncomingShareHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * Application splash screen
 */
public class AndroidSplashScreen extends BasicActivity implements SplashScreen {

    private static final String TAG_LOG = AndroidSplashScreen.class.getSimpleName();

    /**
     *  Controller reference
     */
    private Controller controller = null;

    /**
     * AppInitializer reference
     */
    private AppInitializer appInitializer = null;

    // Flag to notify that the splash screen has been closed the onDestroy
    private volatile boolean screenClosed = false;

    /**
     * A touch-down sets this flag on the UI thread and the timer thread polls it, hence volatile.
     * It is reset to false right before each timer starts.
     */
    private volatile boolean forceDismiss ;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if(!isTaskRoot()) {
                // When launched as a main, send or send-multiple activity on top of an existing
                // task, close the splash screen instead of launching
                Intent intent = getIntent();
                String action = intent.getAction();                    
                // The null check keeps equals from failing on an intent without an action. A
                // launcher intent must carry both the LAUNCHER category and the MAIN action, while
                // SEND and SEND_MULTIPLE match on the action alone.
                if(action != null &&
                         ((intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN))
                         || action.equals(Intent.ACTION_SEND) 
                         || action.equals(Intent.ACTION_SEND_MULTIPLE))) { 
                    Log.info(TAG_LOG, "Main Activity (splash screen) is not the root. Finishing Main Activity instead of launching.");
                    // Files shared into the running application still join their sources
                    IncomingShareHandler.handleInBackground(this, intent);
                    // Returning skips the layout and the initialization thread, so this instance
                    // does no other work before it closes.
                    finish();
                    return;
            }
        }
        
        if (getIntent() != null) {
            Log.info(TAG_LOG, "splash screen got intent with flag: " + getIntent().getFlags());
        } else {
            Log.info(TAG_LOG, "Splash screen launched with no intent");
        }

        setContentView(R.layout.actsplashscreen);

        // Backend is created on a separate thread
        Thread initializationThread = new Thread(new InitializationRunnable());
        // controller and appInitializer are assigned on this thread. The timer that reads them is
        // started only after the assignments, so it never sees them unset.
        initializationThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer checks this flag in its finally block, so a splash screen destroyed during the
        // wait never triggers navigation.
        screenClosed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        // Only the initial press counts. Because the timer polls every 100 ms, a tap ends the wait
        // within roughly that interval.
        if(action == MotionEvent.ACTION_DOWN) {
            forceDismiss = true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * required by SplashScreen interface
     */
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 0;
    }

    /**
     * SplashScreen timer implementation. It can be dismissed by user tap.
     */
    private class SplashScreenTimer extends Thread {

        private final int millisecondsDelay;

        public SplashScreenTimer(int millisecondsDelay) {
            this.millisecondsDelay = millisecondsDelay;
        }

        @Override
        public void run() {

            // The start time is taken before the startup checks are launched, so the time spent
            // launching them counts toward the delay rather than adding to it.
            long timeStart = System.currentTimeMillis();

            if(FileSystemInfo.isSDCardAvailable()) {

                // Launch the file storage monitors of the media sources
                Enumeration<?> sp = controller.getSourcePluginManager().getEnabledAndWorkingSources();
                SourcePlugin source = null;
                // Every enabled and working media source that has a storage handler gets its file
                // storage monitor started. Non-media sources and sources with a null handler are
                // skipped.
                while(sp.hasMoreElements()) {
                    source = (SourcePlugin) sp.nextElement();
                    if(source.isMedia()) {
                        MediaStorageHandler msh = ((MediaSourcePlugin)source).getMediaStorageHandler();
                        if(msh != null) {
                            msh.startFileStorageMonitor();
                        }
                    }
                }

                // Launch request to check the server capabilities
                ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
                serverCapsHandler.startServerCapsCheck(true, true);

                // Check the external service registration
                if (!controller.getConfiguration().getCredentialsCheckPending()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "checkExternalServices");
                    }

                    controller.getExternalServiceCache().refreshServiceCacheDelayed();
                }

                // Wait until the delay expires or the user taps the screen
                try {
                    long elapsedTime = System.currentTimeMillis() - timeStart;
                    // The wait polls in 100 ms steps. With a 2000 ms delay and no tap, the loop
                    // sleeps about 20 times, fewer if launching the checks already used part of
                    // the delay.
                    while(!forceDismiss && elapsedTime<millisecondsDelay) {
                        Thread.sleep(100);
                        elapsedTime = System.currentTimeMillis() - timeStart;
                    }
                } catch (InterruptedException e) {
                    // Go on to the next screen
                } finally {
                    // The finally block also runs after an interruption, so navigation happens in
                    // both cases unless the activity has already been destroyed.
                    if(screenClosed) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Splash screen has been already closed");
                        }
                        return;
                    }
                    AppFlowNavigator navigator = controller.getAppFlowNavigator();
                    final DisplayManager displayManager = controller.getDisplayManager();
                    // The flow is asked for the screen that follows id 0, the same id this splash
                    // screen returns from getScreenId.
                    int nextScreen = navigator.getNextScreenInFlow(0);
                    // For next screen id 16 the flow does not continue. An OK dialog is shown
                    // instead, and its action only hides this screen.
                    if(nextScreen == 16) {
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Exiting from app because the server is an old one");
                        }
                        final Localization localization = appInitializer.getLocalization();
                        Runnable hideRunnable = new Runnable() {
                            public void run() {
                                displayManager.hideScreen(AndroidSplashScreen.this);
                            }
                        };
                        displayManager.showOkDialog(AndroidSplashScreen.this,
                                localization.getLanguage("splashscreen_oldclientwarning"),
                                localization.getLanguage("splashscreen_btnExit"),
                                hideRunnable, false);
                    } else {
                        // An exception from hiding this screen or showing the next one is logged
                        // and not rethrown, which ends the timer thread quietly.
                        try {
                            displayManager.hideScreen(AndroidSplashScreen.this);
                            displayManager.showScreen(nextScreen);
                        } catch (Exception e1) {
                            Log.error(TAG_LOG, "Unable to show next screen", e1);
                        }
                    }
                }
            } else {

                // Without an SD card, no monitors or checks are launched and no navigation
                // happens. The only way forward is the dialog button, which finishes the activity.
                Log.error(TAG_LOG, "SD Card is not mounted. The application cannot work properly.");

                final Localization localization = controller.getLocalization();
                final DisplayManager displayManager = controller.getDisplayManager();

                String alertMsg = localization.getLanguage("message_sd_card_unmounted");
                String closeBtnText = localization.getLanguage("dialog_ok");
                Runnable closeAction = new Runnable() {
                    public void run() {
                        finish();
                    }
                };
                displayManager.showOkDialog(AndroidSplashScreen.this, alertMsg, closeBtnText, closeAction, false);
            }
        }
    }

    /**
     * Initialization runnable.
     */
    private class InitializationRunnable implements Runnable {

        public InitializationRunnable() {}

        /**
         * Runs on the background thread started in onCreate. The same controller serves share
         * handling here and, through the fields, the timer afterwards.
         */
        public void run() {
            // Get the application initializer
            appInitializer = AppInitializer.getInstance(AndroidSplashScreen.this);
            controller = appInitializer.getController();

            // Files shared into the application join their sources
            new IncomingShareHandler(AndroidSplashScreen.this, controller)
                    .handleIntent(getIntent(), AndroidSplashScreen.this);

            final Customization customization = controller.getCustomization();
            
            // The image visibility change and the timer start are posted to the UI thread, because
            // views must be touched only from that thread.
            runOnUiThread(new Runnable() {

                public void run() {

                    // In PIM-only builds the sources image is removed from the layout.
                    if (customization.isPIMOnlyAvailable()) {
                        ImageView img = (ImageView) findViewById(R.id.splashscreen_imgvsources);
                        img.setVisibility(View.GONE);
                    }
                    // Clears any tap made during initialization, so every splash screen gets its
                    // full delay from this point on.
                    forceDismiss = false;

                    // The two-second minimum display time for the splash screen.
                    final int millisecondsDelay = 2000;
                    SplashScreenTimer timer = new SplashScreenTimer(millisecondsDelay);
                    timer.start();
                }
            });
        }
    }

}
