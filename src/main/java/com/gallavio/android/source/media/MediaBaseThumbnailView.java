package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;

/**
 * This is the base Class representig a thumbnail which can be inserted into
 * a list view.
 */
public abstract class MediaBaseThumbnailView extends FrameLayout 
implements ThumbnailView {
    
    private static final String TAG_LOG = MediaBaseThumbnailView.class.getSimpleName();
    
    /**
     * Pixel edge length for both width and height of the scaled-down fallback bitmap; it is
     * converted with pxToDip before use and is only used after an OutOfMemoryError.
     */
    private static final int THUMBNAIL_SIZE = 176;
    protected Tuple item;
    
    protected boolean summaryView;
    protected boolean useRoundedCornersInDetailedView;
    protected final ImageView thumbImageView;
    private boolean selected;
    private boolean showingRecycableImage;
    private Activity activity;
    protected String thumbPath;
    protected long mediaProviderId = -1;
    
    protected boolean marksEnabled = true;
    
    protected boolean cloudMarkEnabled = true;
    protected boolean deviceMarkEnabled = true;
    private com.gallavio.client.ui.view.OnClickListener onClickListener;
    private com.gallavio.client.ui.view.OnLongClickListener onLongClickListener;
    
    protected RoundedImageView accessDeniedMark;
    protected RoundedImageView localOnlyMark;
    protected RoundedImageView remoteOnlyMark;
    private FileMissingListener fileMissingListener;

    public interface FileMissingListener {
        public void createThumbnail(Tuple item);
    }
    
    public MediaBaseThumbnailView(Activity containerActivity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(containerActivity);
        this.activity = containerActivity;
        this.summaryView = summaryView;
        this.useRoundedCornersInDetailedView = useRoundedCornersInDetailedView;
        // buildView runs inside this base constructor, so subclass fields are still at their
        // default values when a subclass implementation executes.
        this.thumbImageView = buildView(containerActivity);
    }

    protected Activity getActivity() {
        return activity;
    }
    
    public boolean isSummaryView() {
        return summaryView;
    }
    
    /**
     * Set the selection status of this view on the current cursor position.
     * @param selected whether the view should be presented as selected or not
     */
    public void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Retrieves if the view is presented as selected on the current cursor.
     * @return true if the view is presented as selected
     */
    public boolean isItemSelected() {
        return this.selected;
    }
    
    /**
     * The tuple must have a "thumbnail_path" column or this throws. When that column is undefined
     * nothing is reset, so thumbPath and mediaProviderId keep their previous values.
     */
    public void setItem(Tuple item) {
        this.item = item;
        int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
            
        if (!item.isUndefined(thumbIdx)) {
            // Reset first because getThumbPath only assigns mediaProviderId for provider paths. A
            // stale id from the previous item would otherwise send a file path to the provider
            // branch.
            mediaProviderId = -1;
            String loadedString = item.getStringField(thumbIdx);
            thumbPath = this.getThumbPath(loadedString);
            showRealImage();
        }
    }
    
    private String getThumbPath(String thumbFromTuple) {
        String thumbPath = thumbFromTuple;
        if (thumbPath.startsWith("file://") && thumbPath.length() > "file://".length()) {
            thumbPath = thumbPath.substring("file://".length());
        } else if (thumbPath.startsWith("provider://")
            && thumbPath.length() > "provider://".length()) {
            mediaProviderId = Long.parseLong(thumbPath.substring("provider://".length()));
        } else if (!thumbPath.startsWith("/")) {
            thumbPath = "";
        }
        return thumbPath;
    }
    
    /**
     * Reports whether a refreshed tuple differs in a field that affects the thumbnail or its
     * marks. Column indexes are taken from the current item and applied to updatedItem, so both
     * must share one column layout, and item must be non-null. Fields undefined in updatedItem are
     * ignored.
     */
    public boolean isThumbnailUpdated(Tuple updatedItem) {

        int itemPathIdx = item.getColIndexOrThrow("item_path");
        int thumbDirtyIdx = item.getColIndexOrThrow("thumbnail_remote_dirty");
        int syncStatusIdx = item.getColIndexOrThrow("sync_status");
        int uploadStatusIdx = item.getColIndexOrThrow("upload_content_status");

        boolean result = false;

        if(!updatedItem.isUndefined(itemPathIdx)) {
            String currentItemPath = item.getStringFieldOrNullIfUndefined(itemPathIdx);
            String updatedItemPath = updatedItem.getStringField(itemPathIdx);
            // Null-safe comparison: an undefined current path only counts as a change if the
            // updated path is non-null.
            result |= currentItemPath == null ? updatedItemPath != null
                    : !currentItemPath.equals(updatedItemPath);
        }

        if (!updatedItem.isUndefined(thumbDirtyIdx)) {
            long currentThumbDirty = item.getLongField(thumbDirtyIdx);
            long updatedThumbDirty = updatedItem.getLongField(thumbDirtyIdx);
            result |= (currentThumbDirty != updatedThumbDirty);
        }

        if (!updatedItem.isUndefined(syncStatusIdx)) {
            long updatedSyncStatus = updatedItem.getLongField(syncStatusIdx);
            if(item.isUndefined(syncStatusIdx)) {
                // With no previous status, only the value 2 counts as a change. That is the value
                // updateAccessDeniedMark shows the access-denied mark for.
                if(updatedSyncStatus == 2L) {
                    result |= true;
                }
            } else {
                long currentSyncStatus = item.getLongField(syncStatusIdx);
                result |= (currentSyncStatus != updatedSyncStatus);
            }
        }

        if (!updatedItem.isUndefined(uploadStatusIdx)) {
            long updatedUploadStatus = updatedItem.getLongField(uploadStatusIdx);
            if(item.isUndefined(uploadStatusIdx)) {
                // A newly defined upload status always counts as a change.
                result |= true;
            } else {
                long currentUploadStatus = item.getLongField(uploadStatusIdx);
                // Changes 0→3, 3→1, 0→1 and 0→4, 3→4 and 1→4 do not count. Every other change of
                // value does; for example 1→0 counts.
                if( (currentUploadStatus == 0L && updatedUploadStatus == 3L) ||
                    (currentUploadStatus == 3L && updatedUploadStatus == 1L) ||
                    (currentUploadStatus == 0L && updatedUploadStatus == 1L) ||
                    (currentUploadStatus == 0L && updatedUploadStatus == 4L) ||
                    (currentUploadStatus == 3L && updatedUploadStatus == 4L) ||
                    (currentUploadStatus == 1L && updatedUploadStatus == 4L) ){
                    // These transitions are not treated as a thumbnail change
                } else {
                    result |= (currentUploadStatus != updatedUploadStatus);
                }
            }
        }
        
        return result;
    }
    
    public Object getThumbnailView() {
        return this;
    }
    
    /**
     * Set the click listener to be attached to the thumb view.
     */
    public void setOnClickListener(com.gallavio.client.ui.view.OnClickListener listener) {
        onClickListener = listener;
    }

    /**
     * Set the long click listener to be attached to the thumb view.
     */
    public void setOnLongClickListener(com.gallavio.client.ui.view.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /**
     * Current item
     *
     */
    public Tuple getItem() {
        return item;
    }
    
    public Long getItemId() {
        return item == null ? null : item.getKey();
    }

    /**
     * This method can be called to load a real thumbnail. It works as a follow:
     * - If the thumb image view has not been built, return immediately
     * - If the thumbnail path is not set, or is an empty string, a placeholder is set
     * - If the thumbnail comes from the media provider, it is loaded from there
     * - Otherwise the thumbnail file is loaded if it exists. If it is missing,
     *   a placeholder is set, or, in the selective upload screen, the
     *   FileMissingListener is asked to create it
     */
    public void showRealImage() {
        // thumbImageView is final and comes from buildView, so this is null only if the subclass
        // returned null.
        if (thumbImageView == null) {
            return;
        }
        if(thumbPath == null || thumbPath.length() == 0) {
            showPlaceHolder();
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Showing real thumbnail for: " + thumbPath);
            }
            if (mediaProviderId != -1) {  // Image from mediaProvider
                Bitmap bitmap = getThumbnailFromProvider(mediaProviderId);
                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                setThumbImageDrawable(drawable, true);
            } else if(getActivity() instanceof AndroidSelectiveUploadScreen) {
                int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
                String itemThumbnailPath = getThumbPath(item.getStringField(thumbIdx));
                File file = new File(itemThumbnailPath);
                if(file.exists()) {
                    setBitmapDrawable();
                } else {
                    // The file does not exist for the thumbnail. it can happens
                    // for example when the image is deleted from the sdcard.
                    Log.error(TAG_LOG, "No thumbnail found at this path: " + thumbPath);
                    // A FileMissingListener must be set before an item is shown in the selective
                    // upload screen.
                    fileMissingListener.createThumbnail(this.item);
                }
            } else {  // Image from file system
                File thumbFile = new File(thumbPath);
                if (thumbFile.exists()) {   
                    setBitmapDrawable();
                } else {
                    showPlaceHolder();
                }
            }
        }
    }

    /**
     * Set the thumb view using the image found at thumbPath
     */
    private void setBitmapDrawable() {
        try {
            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), thumbPath);
            // Only file-backed bitmaps are flagged recyclable, and freeBitmap recycles nothing
            // else.
            boolean recyclable = thumbPath.startsWith("file://") || thumbPath.startsWith("/");
            setThumbImageDrawable(drawable, recyclable);
        } catch (OutOfMemoryError error) {
            // if the file we must open is huge, it can generate an Out of memory error.
            // In this case fall back to a scaled down version of the image
            Log.error(TAG_LOG, "OutOfMemoryError, trying to avoid it", error);
            AppInitializer appInitializer = AppInitializer.getInstance(this.activity);
            Controller controller = appInitializer.getController();
            MediaUtils mediaUtils = controller.getMediaUtils();

            // generate the drawable
            boolean recyclable = thumbPath.startsWith("file://") || thumbPath.startsWith("/");
            Bitmap scaledImage = mediaUtils.getScaledImageBitmap(mediaUtils.pxToDip(THUMBNAIL_SIZE),
                mediaUtils.pxToDip(THUMBNAIL_SIZE), thumbPath);
            if(scaledImage != null) {
                setThumbImageBitmap(scaledImage, recyclable);
            }

        }
    }
    
    /**
     * Set the thumb view using the bitmap passed through bitmap parameter.
     */
    public void setThumbImageBitmap(Bitmap bitmap, boolean recycable) {
        // Applies the bitmap on the calling thread, unlike setThumbImageDrawable and
        // setThumbImageResource, which post to the UI thread.
        this.thumbImageView.setImageBitmap(bitmap);
        this.showingRecycableImage = recycable;
    }
    
    /**
     * Shows a placeholder image
     */
    public void showPlaceHolder() {
        if (thumbImageView != null) {
            setThumbImageResource(getPlaceHolderResourceId());
        }
    }
    
    protected void setThumbImageDrawable(final Drawable d, final boolean recycable) {
        // Posted to the UI thread so callers can load drawables off it. The lock keeps freeing the
        // old bitmap, setting the new one and updating the flag together.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (thumbImageView) {
                    // Must run before setImageDrawable: freeBitmap recycles whatever the view
                    // currently shows, so running it afterwards would recycle the new image.
                    freeBitmap();
                    thumbImageView.setImageDrawable(d);
                    showingRecycableImage = recycable;
                }
            }
        });
    }
    
    protected void setThumbImageResource(final int resId) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (thumbImageView) {
                    freeBitmap();
                    thumbImageView.setImageResource(resId);
                    // Resource images are never flagged recyclable, so freeBitmap leaves them
                    // alone.
                    showingRecycableImage = false;
                }
            }
        });
    }
    
    /**
     * Recycles the displayed bitmap only when it was flagged recyclable and
     * MediaUtils.isRecyclable agrees. The drawable is then cleared so the view never draws a
     * recycled bitmap. Callers hold the thumbImageView lock on the UI thread.
     */
    protected void freeBitmap() {
        Drawable drawable = thumbImageView.getDrawable();
        if (showingRecycableImage && drawable instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable)drawable;
            if (MediaUtils.isRecyclable(d)) {
                Bitmap bitmap = d.getBitmap();
                bitmap.recycle();
            }
            thumbImageView.setImageDrawable(null);
        }
    }
    
    /**
     * Sets the local-only mark to be visible only when the thumb is in "local only" mode.
     * Returns true when mark is made visible.
     */
    protected boolean updateLocalOnlyMark() {
        // With a null item, this returns false and leaves the mark untouched. Otherwise
        // localOnlyMark must already exist.
        boolean visible = false;
        if (item != null) {
            if (deviceMarkEnabled) {
                int uploadStatusIdx = item.getColIndexOrThrow("upload_content_status");
                 
                if (!item.isUndefined(uploadStatusIdx)) {
                    long status = item.getLongField(uploadStatusIdx);
                    // Any defined value other than 2 or 6 shows the mark.
                    visible = status != 2L
                        && status != 6L;
                }
            }
            localOnlyMark.setVisibility(visible? View.VISIBLE: View.GONE);
        }
        return visible;
    }

    /**
     * Sets the remote-only mark to be visible only when the thumb is in "remote only" mode. 
     * Returns true when mark is made visible
     */
    protected boolean updateRemoteOnlyMark() {
        boolean visible = false;
        if (item != null) {
            if (cloudMarkEnabled) {
                int itemPathIdx = item.getColIndexOrThrow("item_path");
                String itemPath = item.getStringFieldOrNullIfUndefined(itemPathIdx);
                // Matches both "http" and "https" paths. A missing or empty path also counts as
                // remote-only.
                visible = StringUtil.isNullOrEmpty(itemPath) || itemPath.startsWith("http");
            }
            remoteOnlyMark.setVisibility(visible? View.VISIBLE: View.GONE);
        }
        return visible;
    }
    
    /**
     * Sets the access-denied mark to be visible only when the item is in an
     * access denied status. 
     * Returns true when mark is made visible
     */
    protected boolean updateAccessDeniedMark() {
        boolean visible = false;
        if (item != null) {
            int syncStatusIdx = item.getColIndexOrThrow("sync_status");
            if (!item.isUndefined(syncStatusIdx)) {
                // Value 2 of sync_status means access denied; isThumbnailUpdated treats the same
                // value specially.
                visible = item.getLongField(syncStatusIdx) == 2L;
            }
            accessDeniedMark.setVisibility(visible? View.VISIBLE: View.GONE);
        }
        return visible;
    }
    
    protected void updateMarks() {
        
        // The three marks are mutually exclusive. At most one can be set.
        
        if (!marksEnabled) {
            accessDeniedMark.setVisibility(View.GONE);
            localOnlyMark.setVisibility(View.GONE);
            remoteOnlyMark.setVisibility(View.GONE);
            return;
        }
        
        // The checks run in priority order: access denied, then local-only, then remote-only.
        // Lower-priority marks are hidden explicitly because the view may still show marks from a
        // previous item.
        if (updateAccessDeniedMark()) {
            localOnlyMark.setVisibility(View.GONE);
            remoteOnlyMark.setVisibility(View.GONE);
        } else {
            if (updateLocalOnlyMark()) {
                remoteOnlyMark.setVisibility(View.GONE);
            } else {
                updateRemoteOnlyMark();
            }
        }
    }
    
    public void setMarksEnabled(boolean marksEnabled) {
        this.marksEnabled = marksEnabled;
    }
    
    /**
     * Enable/disable dynamically disable the remote-only mark (e.g. when changing
     * from one filter to another).
     */
    public void setCloudMarkEnabled(boolean markEnabled) {
        cloudMarkEnabled = markEnabled;
    }
    
    /**
     * Enable/disable dynamically disable the local-only mark (e.g. when changing 
     * from one filter to another).
     */
    public void setDeviceMarkEnabled(boolean markEnabled) {
        deviceMarkEnabled = markEnabled;
    }
    
    public void setFileMissingListener(FileMissingListener fileMissingListener) {
        this.fileMissingListener = fileMissingListener;
    }
    
    /**
     * Override to create the GUI of the thumbnail object.
     */
    protected abstract ImageView buildView(Activity context);
    
    /**
     * Override to return the resource id of the image to be used as a 
     * placeholder when the actual thumbnail cannot be loaded.
     */
    protected abstract int getPlaceHolderResourceId();

    /**
     * Override to return the bitmap to be displayed as a thumbnail.
     */
    protected abstract Bitmap getThumbnailFromProvider(long mediaProviderId);
    
    /**
     * An OnTouchListener to be installed on the thumb image view when callbacks
     * are not required.
     */
    protected class DisabledTouchListener implements OnTouchListener {
        /**
         * Consumes every event so no click reaches the view or its parents.
         */
        public boolean onTouch(View v, MotionEvent me) {
            // Return true to disable the view
            return true;
        }
    }
    
    /**
     * An OnTouchListener to be installed on the thumb image view when click and
     * long click handling is required.
     */
    protected class ThumbnailTouchListener implements OnTouchListener {
        private boolean pressed = false;
        private boolean longClickPerformed = false;
        
        private Handler handler;
        private CheckClickRunnable checkClick = new CheckClickRunnable();
        private CheckLongClickRunnable checkLongClick = new CheckLongClickRunnable();

        public ThumbnailTouchListener() {
        }
        
        public boolean onTouch(View v, MotionEvent me) {
            boolean ret = false;
            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setPressed(true);
                    longClickPerformed = false;
                    if (onLongClickListener != null) {
                        getHandler().removeCallbacks(checkLongClick);
                        // The long click fires after the long-press timeout if the finger is still
                        // down. The click runnable only highlights after the tap timeout; the
                        // click itself happens on ACTION_UP.
                        getHandler().postDelayed(checkLongClick, ViewConfiguration.getLongPressTimeout());
                    }
                    if (onClickListener != null) {
                        getHandler().removeCallbacks(checkClick);
                        getHandler().postDelayed(checkClick, ViewConfiguration.getTapTimeout());
                    }
                    ret = true;
                    break;
                }
                
                case MotionEvent.ACTION_UP: {
                    if (isPressed()) {
                        setHighlighted(true);
                        // A long click already delivered during this press suppresses the normal
                        // click.
                        if (!longClickPerformed && onClickListener != null) {
                            // Posting lets the highlight be drawn before the listener runs.
                            // Handler.post returns false when the looper is quitting, so the click
                            // then runs directly.
                            if (!getHandler().post(new PerformClickRunnable())) {
                                performClick();
                            }
                        } else {
                            setPressed(false);
                            setHighlighted(false);
                        }
                    }
                    ret = true;
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    setPressed(false);
                    setHighlighted(false);
                    ret = true;
                    break;
                }
            }

            return ret;
        }

        private Handler getHandler() {
            if (handler == null) {
                // Created lazily on the thread handling the first touch event and bound to that
                // thread's looper.
                handler = new Handler();
            }
            return handler;
        }

        private void performClick() {
            onClickListener.onClick();
            setPressed(false);
            setHighlighted(false);
        }

        private void performLongClick() {
            onLongClickListener.onLongClick();
            // Set only after the listener returns; ACTION_UP reads it to skip the click.
            longClickPerformed = true;
        }

        private void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        private boolean isPressed() {
            return pressed;
        }

        private class CheckClickRunnable implements Runnable {
            public void run() {
                if (pressed) {
                    setHighlighted(true);
                }
            }
        }

        private class CheckLongClickRunnable implements Runnable {
            public void run() {
                if (pressed) {
                    performLongClick();
                }
            }
        }

        private class PerformClickRunnable implements Runnable {
            public void run() {
                performClick();
            }
        }
    }
}
