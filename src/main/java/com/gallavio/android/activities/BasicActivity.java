/*
 * Keeps the display manager's two stacks in step with the lifecycle. The activity is on the
 * activity stack from onCreate to onDestroy, and on the visible stack only between onResume and
 * onPause.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallavio.client.ui.Screen;

/**
 * Base activity of the screens. It records itself with the display manager: on the activity
 * stack while it exists, on the visible one while it is resumed. The display manager's stacks are
 * shared by its instances, so this needs no initialized application (the splash screen
 * initializes the application off the UI thread).
 */
public abstract class BasicActivity extends SherlockFragmentActivity implements Screen {

    private AndroidDisplayManager displayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A manager is created for each activity. It must exist before onResume, onPause and
        // onDestroy use it.
        displayManager = new AndroidDisplayManager(this);
        displayManager.addActivityOnStack(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayManager.addVisibleActivityOnStack(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayManager.removeVisibleActivityFromStack(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed only after super.onDestroy, so the activity stays on the stack until its own
        // teardown has run.
        displayManager.removeActivityFromStack(this);
    }
}
