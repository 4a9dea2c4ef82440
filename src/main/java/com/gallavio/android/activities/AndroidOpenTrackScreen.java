/*
 * Shows one audio track: a zoomable preview image, an overlay image that shows either the
 * equalizer or a spinner, a list of name/value details and a play control. showPlayControl runs on
 * the UI thread and sets the play icon and the overlay state together. Both the play control and
 * the equalizer keep the last icon type in their view tags. That lets repeated calls skip
 * redrawing, and lets onWindowFocusChanged apply the equalizer state again. On resume, a pending
 * playback sends the user to screen 23. Horizontal flings move the player to the next or previous
 * item.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.gallavio.android.activities.view.ZoomableImageView;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

import java.util.Vector;

public class AndroidOpenTrackScreen extends AndroidOpenItemScreen {

	private static final String TAG_LOG = AndroidOpenTrackScreen.class.getSimpleName();

	/* UI components */
	private ImageView equalizer;
	/**
	 * Marks where the track lives; setTitle sets it to a cloud-only icon, a device-only icon or no
	 * image.
	 */
	private ImageView cloudOnly;

	@Override
	protected void requestWindowFeatures() {
		// Android requires window features to be requested before the content view is set, so this
		// must run before initUI calls setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void initUI(Configuration configuration) {
		Log.trace(TAG_LOG, "Initializing UI");
		setContentView(R.layout.actopentrack);

		/* Initializing UI components */
		imageView = (ZoomableImageView) findViewById(R.id.opentrack_imgpreview);
		// Rotation is disabled and tablet mode comes from the configured device info.
		imageView.setAllowRotation(false);
		imageView.setTabletMode(configuration.getDeviceInfo().isTablet());
		imageView.setUseImprovedOnTouchEvent(false);
		equalizer = (ImageView) findViewById(R.id.opentrack_imgequalizer);
		cloudOnly = (ImageView) findViewById(R.id.opentrack_cloudonly);
		detailsName = (TextView) findViewById(R.id.opentrack_lblname);
		detailsContainer = (LinearLayout) findViewById(R.id.opentrack_layitemdetails);
		buttonPrevious = (ImageButton) findViewById(R.id.opentrack_btnprevious);
		buttonNext = (ImageButton) findViewById(R.id.opentrack_btnnext);
		layItemInfoPanel = (RelativeLayout) findViewById(R.id.opentrack_layinfopanel);
		playControlContainer = (LinearLayout) findViewById(R.id.opentrack_layplay);
		playControl = (ImageView) findViewById(R.id.opentrack_btnplay);
		unplayableLabel = (TextView) findViewById(R.id.opentrack_lblunplayable);

		// Stays visible for tracks, matching canHideDetails returning false.
		layItemInfoPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void showPlayControl(final OpenItemScreen.OnPlayListener onPlayListener, final int iconType) {
		Log.trace(TAG_LOG, "showPlayControl iconType="+iconType);
		// Posted to the UI thread so callers on any thread can use it; the closing trace log may
		// print before the runnable has run.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.debug(TAG_LOG, "Showing play control icontype = " + iconType);
				// A null listener leaves any click listener set by an earlier call in place.
				if (onPlayListener != null) {
					playControl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.debug(TAG_LOG, "Click on playcontrol button!");
							onPlayListener.onPlay();
						}
					});
				}

				// The tag holds the last iconType as an Integer and starts as null, so the first
				// call always updates. Calling twice with PAUSE redraws only once, and
				// setEqualizerIcon is not rerun the second time.
				if (!Integer.valueOf(iconType).equals(playControl.getTag())) {
					playControl.setImageResource(getPlayControlDrawableId(iconType));
					playControl.setTag(new Integer(iconType));
					setEqualizerIcon(iconType);
					// keep the spinning animation only while busy
					if (iconType != OpenItemScreen.PREPARE) {
						playControl.clearAnimation();
					}
					Log.debug(TAG_LOG, "Set image resource");
				} else {
					Log.debug(TAG_LOG, "No need to change image resource");
				}
			}

		});
		Log.trace(TAG_LOG, "showPlayControl end");
	}

	/**
	 * PAUSE, PREPARE and RESUME hide the preview image and show the overlay; any other type
	 * restores the preview. The stored tag lets onWindowFocusChanged replay the state.
	 */
	private void setEqualizerIcon(int iconType) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "setEqualizerIcon "+iconType);
		}

		equalizer.setTag(iconType);
		switch(iconType) {
			case OpenItemScreen.PAUSE:
				// running equalizer animation
				imageView.setVisibility(View.GONE);
				equalizer.clearAnimation();
				equalizer.setBackgroundResource(android.R.color.transparent);
				equalizer.setImageResource(R.drawable.equalizer_animation);
				// The cast only holds while equalizer_animation is a frame animation; start then
				// runs its frames.
				AnimationDrawable equalizerAnim = (AnimationDrawable) equalizer.getDrawable();
				equalizerAnim.start();
				equalizer.setVisibility(View.VISIBLE);
				break;
			case OpenItemScreen.PREPARE:
				// spinner
				imageView.setVisibility(View.GONE);
				equalizer.setBackgroundResource(android.R.color.transparent);
				equalizer.setImageResource(R.drawable.common_spinner_white_76);
				// An animation already attached is reused, so repeated PREPARE calls don't load
				// the spin resource again.
				Animation spinAnimation = equalizer.getAnimation();
				if (spinAnimation == null) {
					spinAnimation = AnimationUtils.loadAnimation(this, R.anim.spinning);
				}
				equalizer.setAnimation(spinAnimation);
				equalizer.startAnimation(spinAnimation);
				equalizer.setVisibility(View.VISIBLE);
				break;
			case OpenItemScreen.RESUME:
				// stopped equalizer animation
				imageView.setVisibility(View.GONE);
				equalizer.clearAnimation();
				equalizer.setBackgroundResource(android.R.color.transparent);
				equalizer.setImageResource(R.drawable.equalizer_animation);
				AnimationDrawable equalizerAnim2 = (AnimationDrawable) equalizer.getDrawable();
				// Same frames as PAUSE but stopped, so the equalizer shows a still frame.
				equalizerAnim2.stop();
				equalizer.setVisibility(View.VISIBLE);
				break;
			default:
				equalizer.clearAnimation();
				equalizer.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * An enabled button is fully opaque (alpha 255) and clickable; a disabled one is half
	 * transparent (128) and not clickable.
	 */
	private static void enableButton(boolean cond, ImageView btn) {
		if (cond) {
			btn.setAlpha(255);
		} else {
			btn.setAlpha(128);
		}
		Log.debug(TAG_LOG, "setting button clickable to "+cond);
		btn.setClickable(cond);
	}

	@Override
	protected void setDetailsInternal(String itemName, Vector itemDetails, Vector detailValues, String exportedServicesLabel, String[] exportedServicesValues, boolean isCopyrighted) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "setDetailsInternal "+itemName);
		}

		// The details views are null until initUI has run, so the method returns early rather than
		// failing.
		if (detailsContainer == null) {
			Log.error(TAG_LOG, "Cannot set details: screen not initialized");
			return;
		}

		/*
		 * Set the name.
		 */
		detailsName.setText(itemName);

		/*
		 * Set the details. First reset them all and then recreate the details views.
		 */
		detailsContainer.removeViews(0, detailsContainer.getChildCount());
		// detailsContainer was emptied above, so every call rebuilds the rows from scratch.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		boolean isFirst = true;
		// itemDetails and detailValues are parallel: entry i of one pairs with entry i of the
		// other. detailValues must have at least as many entries as itemDetails, or elementAt
		// throws.
		for (int i = 0; i < itemDetails.size(); i++) {
			String propName = (String) itemDetails.elementAt(i);
			String propValue = (String) detailValues.elementAt(i);
			// Null, empty or whitespace-only values get no row. With values ["", "3:40"], only the
			// second gets a row, and it has no divider because isFirst tracks shown rows, not
			// indexes.
			if (propValue == null || propValue.trim().length() == 0) {
				continue;
			}

			if (Log.isLoggable(Log.INFO)) {
				Log.info(TAG_LOG, "Setting "+propName+" to \""+propValue+"\"");
			}

			View vwDetail = inflater.inflate(R.layout.vwopentrackdetail, null);
			View shaDivider = vwDetail.findViewById(R.id.opentrackdetail_shadivider);
			TextView lblLabel = (TextView) vwDetail.findViewById(R.id.opentrackdetail_lblLabel);
			TextView lblValue = (TextView) vwDetail.findViewById(R.id.opentrackdetail_lblValue);

			// Do not show the divider for the first item
			if (isFirst) {
				shaDivider.setVisibility(View.GONE);
				isFirst = false;
			}

			lblLabel.setText(propName);
			lblValue.setText(propValue);
			detailsContainer.addView(vwDetail);
		}
		setIsCopyrightedDetailsInternal(inflater, isCopyrighted);
	}

	protected int getPlayControlDrawableId(int iconType) {
		int res;
		// Running (PAUSE) and busy (PREPARE) show pause; every other type shows play.
		switch(iconType) {
			case OpenItemScreen.PAUSE:
			case OpenItemScreen.PREPARE:
				res = R.drawable.opentrack_btnpause;
				break;
			default:
				res = R.drawable.opentrack_btnplay;
		}
		return res;
	}

	@Override
	protected boolean canHideDetails() {
		// Keeps the details panel on screen at all times.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "onWindowFocusChanged "+hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
		// The tag is null until setEqualizerIcon has run once. Any later focus change, gained or
		// lost, applies the stored state again, which restarts the equalizer animation or spinner.
		Integer equalizerIconType = (Integer) equalizer.getTag();
		if (equalizerIconType != null) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Restoring equalizer icon of type "+equalizerIconType);
			}
			setEqualizerIcon(equalizerIconType);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the one delivered to this
		// running instance.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the player's playback mode is PENDING, the display manager is asked to show screen
		// 23 for the same source plugin.
		Playback playback = sourcePlugin.getItemPlayer().getPlayback();
		if(playback != null && playback.getPlaybackMode() == Playback.PlaybackMode.PENDING) {
			controller.getDisplayManager().showScreen(23, sourcePlugin);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		// findItem returns null when the menu has no such item, so each item is hidden only if
		// present.
		if(menu.findItem(R.id.menuid_info) != null) {
			menu.findItem(R.id.menuid_info).setVisible(false);
		}
		if (menu.findItem(R.id.menuid_share) != null) {
			// Share menu should not be available in Stream Screen
			menu.findItem(R.id.menuid_share).setVisible(false);
		}
		return res;
	}

	@Override
	protected CharSequence getSaveToDeviceMenuItemTitle() {
		Context applicationContext = getApplicationContext();
		return applicationContext.getResources().getString(R.string.share_option_save_to_device);
	}

	@Override
	public void setImage(OpenItemRepresentation ir, int position) {
		// The suggested version may be a Bitmap or a String, and each goes to its own
		// attachBitmapToView overload. Any other type only logs an error and leaves the view as it
		// was.
		Object suggestedRep = ir.getSuggestedVersion();
		if (suggestedRep instanceof Bitmap) {
			attachBitmapToView((Bitmap) suggestedRep, position);
		} else if (suggestedRep instanceof String) {
			attachBitmapToView((String) suggestedRep, position);
		} else {
			Log.error(TAG_LOG, "Item representation cannot be understood");
		}
	}

	@Override
	public void onFileDeleted(Integer deletedItemIndex) {
		// Nothing to do
	}

	@Override
	public void setTitle(final String title) {
		// The cloud mark is checked first, so a cloud-only item shows the cloud icon even when
		// device marks are also on. With neither mark applying, the image is cleared.
		// super.setTitle runs on the calling thread and may finish before this runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set the image of the cloudOnly
				if (controller.getConfiguration().isCloudMarkDisplayed() && isCloudOnlyItem()) {
					cloudOnly.setImageDrawable(getResources().getDrawable(R.drawable.common_imgoncloud));
				} else if (controller.getConfiguration().isDeviceMarkDisplayed() && isDeviceOnlyItem()){
					cloudOnly.setImageDrawable(getResources().getDrawable(R.drawable.common_imglocalonly));
				} else {
					cloudOnly.setImageBitmap(null);
				}
			}
		});
		super.setTitle(title);
	}

	// Manage the swipe events.
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Starts true, so a fling that passes none of the checks (for example too short
		// horizontally) still counts as consumed. Only a vertical drift beyond swipeMaxOffPath
		// returns false. For example, from x=300 to x=100 with enough velocity, the distance of
		// 200 only needs to exceed swipeMinDispace to move to the next item. Any exception is
		// logged, and the current value is still returned.
		boolean consumed = true;
		try {

			if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
				// Do nothing for now. We may use this condition to treat vertical swipe gesture
				consumed = false;
			} else if(e1.getX() - e2.getX() > swipeMinDispace && Math.abs(velocityX) > swipeThresholdVelocity){
				// The user is swiping to the NEXT item
				moveItemPlayer(1);
			} else if (e2.getX() - e1.getX() > swipeMinDispace && Math.abs(velocityX) > swipeThresholdVelocity) {
				// The user is swiping to the PREVIOUS item
				moveItemPlayer(-1);
			}
		} catch (Exception e) {
			Log.error(TAG_LOG, "Cannot detect fling", e);
		}
		return consumed;
	}
}
