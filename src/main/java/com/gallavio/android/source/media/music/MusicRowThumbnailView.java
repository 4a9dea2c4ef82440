/*
 * Shows one track as a list row. buildView inflates the row layout, builds three small status
 * marks, adds them all to this view on the UI thread, and hands back the cover image view. setItem
 * fills the title and artist labels from the item's columns. The tri-state playing field is
 * switched by the three markAs methods, and showRealImage reads it to choose between the equalizer
 * animation, the preparing mark and the placeholder. Each mark change is also forwarded to a
 * PluginToMarkAsPlaying helper built with this view.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class MusicRowThumbnailView extends MediaBaseThumbnailView implements MarkableAsPlaying {
	
	private static final String TAG_LOG = MusicRowThumbnailView.class.getSimpleName();

	private TextView lblArtist;
	private TextView lblTitle;
	private ImageView equalizerImageView;
	
	/**
	 * Tells if the associated item is as playing, not playing or still being opened.
	 * 
	 * - Boolean.TRUE: the item is now playing, so we must use the equalizer image
	 * - Boolean.FALSE: the item is not playing, so we must use the default image
	 * - null: the item is not playing yet, it is being prepared
	 */
	private Boolean playing = false;

	private View vwSelected;
	private View vwCheckmark;
	private View vwHighlighted;
	
	/**
	 * Created during field initialisation. Each markAs method calls it before changing playing.
	 */
	private final PluginToMarkAsPlaying pluginToMarkAsPlaying = new PluginToMarkAsPlaying(getActivity(), this);

	public MusicRowThumbnailView(Activity containerActivity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
		super(containerActivity, summaryView, useRoundedCornersInDetailedView);
	}

	@Override
	public void setItem(Tuple item) {
		super.setItem(item);
		
		// getColIndexOrThrow fails if any of these four columns is missing; the values read from
		// them may still be null.
		int artistColIndex = item.getColIndexOrThrow("trackArtist");
		String artist = item.getStringFieldOrNullIfUndefined(artistColIndex);
		int titleColIndex = item.getColIndexOrThrow("trackTitle");
		String title = item.getStringFieldOrNullIfUndefined(titleColIndex);
		int albumColIndex = item.getColIndexOrThrow("trackAlbum");
		String album = item.getStringFieldOrNullIfUndefined(albumColIndex);
		int nameColIndex = item.getColIndexOrThrow("name");
		// name always with extension
		String fileName = StringUtil.removeExtensionFromFilename(item.getStringFieldOrNullIfUndefined(nameColIndex));
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Adding track information for file " + fileName);
		}
		Localization localization = AppInitializer.getInstance(getContext()).getLocalization();
		// A missing title falls back to the file name without its extension, and a missing artist
		// to the localized unknown-artist text.
		if (StringUtil.isNullOrEmpty(title)) {
			title = fileName;
		}
		if (StringUtil.isNullOrEmpty(artist)) {
			artist = localization.getLanguage("musicview_unknown_artist");
		}
		// The album is appended to the artist label: artist "Band" with album "Live" shows "Band
		// (Live)". Without an album the artist text stays as is.
		if (StringUtil.isNotNullNorEmpty(album)) {
			artist += " (" + album + ")";
		}
		lblTitle.setText(title);
		lblArtist.setText(artist);
		
		updateMarks();
		
	}

	@Override
	public void setItemSelected(boolean selected) {
		super.setItemSelected(selected);
		// The overlay and the checkmark always change together. GONE is used rather than INVISIBLE
		// so that hidden views take no layout space.
		vwSelected.setVisibility(selected ? VISIBLE : GONE);
		vwCheckmark.setVisibility(selected ? VISIBLE : GONE);
	}
	
	@Override
	public void setHighlighted(boolean highlighted) {
		// Only the overlay changes here; unlike setItemSelected, the superclass is not called.
		vwHighlighted.setVisibility(highlighted ? VISIBLE : GONE);
	}

	@Override
	protected int getPlaceHolderResourceId() {
		return R.drawable.common_imgmusic;
	}

	@Override
	public boolean isThumbnailUpdated(Tuple updatedItem) {
		return super.isThumbnailUpdated(updatedItem);
	}
	
	@Override
	protected Bitmap getThumbnailFromProvider(long itemId) {
		// Returns null for every id, so no thumbnail is fetched from the provider for a track.
		return null;
	}

	@Override
	protected ImageView buildView(Activity containerActivity) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.vwmusictrack, null);
		
		// Cloud and device marks are switched off for rows; only the three images from
		// createMarksImages are added below.
		cloudMarkEnabled = false;
		deviceMarkEnabled = false;
		createMarksImages();
		
		lblArtist = (TextView) view.findViewById(R.id.musictrack_lblartist);
		lblTitle = (TextView) view.findViewById(R.id.musictrack_lbltitle);
		vwSelected = view.findViewById(R.id.musictrack_laySelectedOverlay);
		vwHighlighted = view.findViewById(R.id.musictrack_layHighlightedOverlay);
		vwCheckmark = view.findViewById(R.id.musictrack_imgSelectedCheckmark);
		ImageView imgCoverImage = (ImageView) view.findViewById(R.id.musictrack_imgcover);
		equalizerImageView = (ImageView) view.findViewById(R.id.musictrack_imgequalizer);
		
		// Off the UI thread the additions are posted, so they may happen after buildView returns.
		// The marks are added after the row layout, so they are drawn above it.
		containerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addView(view);
				addView(remoteOnlyMark);
				addView(localOnlyMark);
				addView(accessDeniedMark);
			}
		});
		
		setOnTouchListener(new ThumbnailTouchListener());
		
		// Only the cover image goes back to the caller; the labels, overlays and equalizer view
		// are kept in fields.
		return imgCoverImage;
	}
	
	private void createMarksImages() {
		// One left-aligned 28dp square LayoutParams is shared by all three marks, and each mark
		// starts GONE.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(AndroidUtils.dipToPx(28, getContext()), AndroidUtils.dipToPx(28, getContext()));
		frameParams.gravity = Gravity.LEFT;
		accessDeniedMark = new RoundedImageView(getContext());
		accessDeniedMark.setLayoutParams(frameParams);
		accessDeniedMark.setImageResource(R.drawable.common_imgaccessdenied);
		accessDeniedMark.setVisibility(GONE);

		localOnlyMark = new RoundedImageView(getContext());
		localOnlyMark.setLayoutParams(frameParams);
		localOnlyMark.setImageResource(R.drawable.common_imglocalonly);
		localOnlyMark.setVisibility(GONE);

		remoteOnlyMark = new RoundedImageView(getContext());
		remoteOnlyMark.setLayoutParams(frameParams);
		remoteOnlyMark.setImageResource(R.drawable.common_imgoncloud);
		remoteOnlyMark.setVisibility(GONE);
	}
	
	

	@Override
	public void showRealImage() {
		// mark() returns false only when playing is FALSE, so only non-playing rows fall back to
		// the placeholder.
		if (!mark()) {
			showPlaceHolder();
		}
	}


	private boolean mark() {
		boolean result = true;
		Log.trace(TAG_LOG, "mark");
		// Boolean.equals checks the tri-state field without unboxing it, so a null (preparing)
		// value reaches the last branch instead of throwing.
		if (Boolean.FALSE.equals(playing)) {
			// remove any previous mark
			result = false;
		} else if (Boolean.TRUE.equals(playing)) {
			// mark as playing
			markAsPlaying();
		} else {
			// mark as opening
			markAsPreparing();
		}
		return result;
	}
	
	// ////////////////////////////////////////////// Implementation of MarkableAsPlaying
	@Override
	public void markAsPlaying() {
		Log.trace(TAG_LOG, "markAsPlaying");
		pluginToMarkAsPlaying.markAsPlaying();
		if (equalizerImageView != null) {
			// The drawable already in the view is reused if there is one. Only an empty view loads
			// the equalizer animation from resources, and any drawable that is not an
			// AnimationDrawable makes this cast throw.
			AnimationDrawable equalizerAnimation = (AnimationDrawable) equalizerImageView.getDrawable();
			if (equalizerAnimation == null) {
				equalizerAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
			}
			equalizerImageView.setImageDrawable(equalizerAnimation);

			// start() is called after the drawable is set, so the animation runs in the view that
			// shows it.
			equalizerAnimation.start();
		}
		playing = true;
	}

	@Override
	public void markAsPreparing() {
		Log.trace(TAG_LOG, "markAsPreparing");
		pluginToMarkAsPlaying.markAsPreparing();
		// Null marks the preparing state; unlike markAsNonPlaying, no redraw is triggered here.
		playing = null;
	}

	@Override
	public void markAsNonPlaying() {
		Log.trace(TAG_LOG, "markAsNonPlaying");
		pluginToMarkAsPlaying.markAsNonPlaying();
		playing = false;
		// With playing now FALSE, showRealImage shows the placeholder in place of the equalizer.
		showRealImage();
	}
}
