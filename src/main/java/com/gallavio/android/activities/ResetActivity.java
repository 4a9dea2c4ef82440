/*
 * Resets one sync source in a direction chosen with radio buttons. The source id comes from the
 * SOURCE_EXTRA intent extra, and the plugin it names supplies the localized title. The reset
 * button is tinted with the warning color. A tap reads the checked direction, asks the refresh
 * trigger to reset the source and closes the screen.
 */
package com.gallavio.android.activities;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AboutScreenController;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * Screen that lets the user reset a source, choosing the reset direction.
 **/

public class ResetActivity extends BasicActivity implements Screen {
	
	/**
	 * The unique id for this screen.
	 */
	private static final int SCREEN_ID = 24851;
	
	/**
	 * The extra key used to pass the id of the sync source to be reset.
	 */
	public static final String SOURCE_EXTRA = "source_id";
	
	private AboutScreenController controller;
	private Button resetButton;
	private SourcePlugin sourcePlugin;
	
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.actreset);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A missing extra yields -1, and the plugin looked up for it is then used without a null
        // check.
        int sourceId = getIntent().getIntExtra(SOURCE_EXTRA, -1);
        
        
        SourcePluginManager sourcePluginManager = AppInitializer.getInstance(this).getSourcePluginManager();

        sourcePlugin = sourcePluginManager.getSource(sourceId);

        AppInitializer initializer = AppInitializer.getInstance(this);
        Localization localization = initializer.getLocalization();
        setTitle(localization.getLanguageWithSource("reset_screen_title", sourcePlugin.getTag()));
        
        resetButton = (Button)findViewById(R.id.resetButton);
        int warningColor = getResources().getColor(R.color.warning);
        // SRC_ATOP tints only the button background's drawn pixels, so its shape is kept while its
        // color becomes the warning color.
        ColorFilter cf = new PorterDuffColorFilter(warningColor, PorterDuff.Mode.SRC_ATOP);
        resetButton.getBackground().setColorFilter(cf);
        
        final AppInitializer appInitializer = initializer;
         
        final ResetActivity activity = this;
        resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				int direction = getResetDirection();
				
				// A running refresh only produces a message; the reset request below is still sent
				// afterwards.
				if (appInitializer.getController().getRefreshTrigger().isRefreshInProgress()) {
		            DisplayManager dm = appInitializer.getController().getDisplayManager();
                    dm.showMessage(activity, appInitializer.getLocalization().getLanguage("message_refresh_running_wait"));
				}

				// The direction is passed as returned, including -1 when no radio button is
				// checked.
				appInitializer.getController().getRefreshTrigger().reset(sourcePlugin.getId(), direction);
				// Closing goes through onBackPressed, which finishes the activity just as the Up
				// button does.
				onBackPressed();
			}
		});
    }
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean consumed = false;
		// Only the Up button is consumed; other items return false so they can be handled
		// elsewhere.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			consumed = true;
		}
		return consumed;
	};
    
    /**
     * Returns the selected direction for the reset:
     * 0 - reset from server
     * 1 - reset from device
     * -1 - error
     */
    protected int getResetDirection() {
		// The group is looked up on each call, so the direction reflects the selection at the
		// moment of the tap.
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroupResetDirection);
		int selectedRadioButton = radioGroup.getCheckedRadioButtonId();
		
		int direction = -1;
		switch(selectedRadioButton) {
		case R.id.radioServerToDevice: {
			direction = RefreshTrigger.DIRECTION_SERVER_TO_DEVICE;
			break;
		}
		case R.id.radioDeviceToServer: {
			direction = RefreshTrigger.DIRECTION_DEVICE_TO_SERVER;
			break;
		}
		default: {
			// Direction cannot be identified, cannot reset source
			direction = -1;
		}
		}
		return direction;
	}

	/**
	 * 
	 * Screen interface
	 */
	
	public Object getUiScreen() {
		return this;
	}
	
	public int getScreenId() {
		return SCREEN_ID;
	}
}
