/*
 * Adapts the picture open-item controller to Android by naming AndroidOpenItemScreen as its screen
 * class and by driving two of its UI changes: the download icon and hiding the action bar. Both
 * changes are posted through runOnUiThread, since the hide task fires on a Timer thread and
 * updateMenu may be called from any thread.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.util.Log;

import java.util.TimerTask;

public class AndroidOpenPictureScreenController extends OpenPictureScreenController {

    private static final String TAG_LOG = AndroidOpenPictureScreenController.class.getSimpleName();

    public AndroidOpenPictureScreenController() {
    }
    
    public Class getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }
    
    public void updateMenu () {
        if (screen != null) {
            ((AndroidOpenItemScreen)screen).runOnUiThread(new Runnable() {
                public void run() {
                    if(screen != null && player != null) {
						boolean visible = isCloudOnlyItem();
						((AndroidOpenItemScreen)screen).setDownloadIconVisibile(visible);
                    }
                }
            });
        }
	}

    @Override
     protected TimerTask getHideActionBarTask() {
        // Timer runs this task on its own thread, so the action bar is hidden through
        // runOnUiThread rather than directly.
        return new TimerTask() {
            @Override
            public void run() {
                // instanceof is also false for null, so a missing screen makes the task do
                // nothing.
                if(screen instanceof AndroidOpenItemScreen) {
                    final AndroidOpenItemScreen openItemScreen = ((AndroidOpenItemScreen)screen);
                    openItemScreen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.trace(TAG_LOG, "hiding actionbar ");
                            openItemScreen.getSupportActionBar().hide();
                            // The listener is told about the change only after hide() has been
                            // called, with false meaning the bar is now hidden.
                            if(actionBarListener != null) {
                                actionBarListener.onActionBarVisibilityChanged(false);
                            }
                        }
                    });
                }
            }
        };
    }
 
}
