/*
 * Adapts the shared video screen controller to the Android item screen: it names the screen class
 * to open, and moves menu and action-bar changes onto that activity's UI thread through
 * runOnUiThread. The timer task only posts work, and the posted runnable re-reads the shared
 * screen field, so a screen cleared in between is skipped.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenVideoScreenController;
import com.gallavio.util.Log;

import java.util.TimerTask;

/**
 * Android implementation of the OpenVideoScreenController controller.
 * 
 */
public class AndroidOpenVideoScreenController extends OpenVideoScreenController {

    private static final String TAG_LOG = AndroidOpenVideoScreenController.class.getSimpleName();

    @Override
    public Class getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }

    @Override
    public void updateMenu() {
        // The check is repeated inside the runnable because screen and player can be cleared
        // between posting and running; the download icon's visibility follows isCloudOnlyItem().
        if (screen != null) { 
            ((AndroidOpenItemScreen)screen).runOnUiThread(new Runnable() {
                public void run() {
                    // this runs in the UI thread
                    if (screen != null && player != null) {
                        ((AndroidOpenItemScreen)screen).setDownloadIconVisibile(isCloudOnlyItem());
                    }
                }
            });
        }
    }
    
    protected TimerTask getHideActionBarTask() {
        return new TimerTask() {
           public void run() {
               // The instanceof test is false for null, so it also skips a missing screen.
               if (screen instanceof AndroidOpenItemScreen) {
                   ((AndroidOpenItemScreen)screen).runOnUiThread(new Runnable() {
                        public void run() {
                             // The screen may have been closed since the task posted this
                             if (screen == null) {
                                 return;
                             }
                             Log.trace(TAG_LOG, "hiding actionbar ");

                             ((AndroidOpenItemScreen)screen).getSupportActionBar().hide();
                             if (actionBarListener != null) {
                                 actionBarListener.onActionBarVisibilityChanged(false);
                             }  
                        }
                    }); 
               }
            }
         };
    }
}
