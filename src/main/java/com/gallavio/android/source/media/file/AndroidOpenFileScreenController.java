/*
 * Adapts the open-file screen controller to Android. It names the screen class to open, shows the
 * download icon only for cloud-only items, and builds a timer task that hides the action bar on
 * the UI thread and tells any listener.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidOpenFileScreen;
import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenFileScreenController;
import com.gallavio.util.Log;

import java.util.TimerTask;

public class AndroidOpenFileScreenController extends OpenFileScreenController {

    private static final String TAG_LOG = AndroidOpenFileScreenController.class.getSimpleName();

    /**
     * Delegates unchanged to the superclass.
     */
    @Override
    protected void setCoverArt(String urlFile) {
        super.setCoverArt(urlFile);
    }

    @Override
    public Class getOpenItemScreenClass() {
        return AndroidOpenFileScreen.class;
    }

    /**
     * Shows the download icon only for cloud-only items.
     */
    @Override
    public void updateMenu() {
        // Does nothing without a screen; the icon change is posted to the UI thread.
        if (screen != null) {
            ((AndroidOpenItemScreen) screen).runOnUiThread(new Runnable() {
                public void run() {
                    ((AndroidOpenItemScreen) screen).setDownloadIconVisibile(isCloudOnlyItem());
                }
            });
        }
    }

    @Override
    protected TimerTask getHideActionBarTask() {
        // The TimerTask runs on the timer's thread, so hiding is posted to the UI thread, and only
        // when the screen is an AndroidOpenItemScreen.
        return new TimerTask() {
            public void run() {
                // hide the actionBar information
                if (screen instanceof AndroidOpenItemScreen) {
                    ((AndroidOpenItemScreen) screen).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.trace(TAG_LOG, "hiding actionbar ");
                            ((AndroidOpenItemScreen) screen).getSupportActionBar().hide();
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
