/*
 * Base activity that ties the Android lifecycle to the shared display manager and an optional
 * screen controller. On resume it registers itself as a visible activity, forwards the resume to
 * the controller and clears its paused flag. It then shows any dialog queued through
 * showDialogOnResume. Pause does the reverse, and destroy releases the controller.
 */
package com.gallavio.android.activities;

import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.BuildInfo;
import com.gallavio.client.controller.ScreenController;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public abstract class BasicFragmentActivity extends SherlockFragmentActivity implements Screen {

	private static final String TAG_LOG = BasicFragmentActivity.class.getSimpleName();

	// Keep track of actual paused state
	private boolean isPaused = false;
	/**
	 * Holds at most one queued dialog; a second call to showDialogOnResume before the next resume
	 * replaces the first.
	 */
	private DialogFragment pendingDialogOnResume = null;

	/**
	 * Optional and set by subclasses; each lifecycle hook checks it for null, and onDestroy sets
	 * it to null afterwards.
	 */
	protected ScreenController screenController;

	@Override
	public Object getUiScreen() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		
		AppInitializer.getInstance(this).getDisplayManager().addVisibleActivityOnStack(this);
		
		if(screenController != null) {
			screenController.onResume(this);
		}
		if(BuildInfo.isInDebugMode()) {
		}
		// Cleared before the pending dialog is shown, so isPaused already reports false while that
		// dialog is being displayed.
		isPaused = false;
		if (pendingDialogOnResume != null) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Showing pending dialog on resume");
			}
			AppInitializer.getInstance(this).getDisplayManager().showDialogFragment(this, pendingDialogOnResume);
			pendingDialogOnResume = null; // dialog was shown, clear this so that it isn't shown again
		}
	}
	
	@Override        
	protected void onPause() {
		super.onPause();
		if(screenController != null) {
			screenController.onPause();
		}
		if(BuildInfo.isInDebugMode()) {
		}
		isPaused = true;
		// Deregistration comes after the paused flag is set, so the display manager never sees
		// this activity as visible once it is paused.
		AppInitializer.getInstance(this).getDisplayManager().removeVisibleActivityFromStack(this);  	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (screenController != null) {
			screenController.onDestroy();
		}
		screenController = null;
	}

	/**
	 * check if the activity is paused
	 */
	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * set a dialog fragment to show at the next onResume
	 */
	public void showDialogOnResume(DialogFragment dialogToShow) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "showDialogOnResume");
		}
		// Only stores the dialog; it is shown by the display manager at the next onResume and then
		// forgotten.
		pendingDialogOnResume = dialogToShow;
	}

	/**
	 * 
	 * Screen interface
	 */
	public abstract int getScreenId();
}
