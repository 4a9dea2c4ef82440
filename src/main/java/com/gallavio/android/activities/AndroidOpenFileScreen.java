/*
 * Supplies the title for the save-to-device menu item, read from the application's string
 * resources, for a screen that otherwise uses its base class's behaviour.
 */
package com.gallavio.android.activities;

import android.content.Context;

import com.gallavio.androidsync.R;

public class AndroidOpenFileScreen extends AndroidOpenItemScreen {

	private static final String TAG_LOG = AndroidOpenFileScreen.class.getSimpleName();

	@Override
	protected CharSequence getSaveToDeviceMenuItemTitle() {
		Context applicationContext = getApplicationContext();
		return applicationContext.getResources().getString(R.string.share_option_save_to_device);
	}

}
