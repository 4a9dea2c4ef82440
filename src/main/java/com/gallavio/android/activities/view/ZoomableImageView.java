/*
 * Displays one image in a view that the user can drag, pinch-zoom, rotate and double-tap to zoom,
 * with the inner Img class holding the image's geometry. Touch events go first to a
 * GestureDetector for double taps and then to a MultiTouchController. The controller reads the
 * image state through getPositionAndScale and sends proposed states back through
 * setPositionAndScale, where Img.setPos accepts or refuses each one. onSizeChanged records the
 * view size, which each new Img uses to compute its fit scale. Redraws are posted through the
 * hosting AndroidOpenItemScreen, so the view's Context must be that type.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.view.MultiTouchController.PointInfo;
import com.gallavio.android.activities.view.MultiTouchController.PositionAndScale;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

/**
 * Implements the controller's canvas callbacks so that the controller can find, read and move the
 * single Img this view holds.
 */
public class ZoomableImageView extends View implements
        MultiTouchController.MultiTouchObjectCanvas<ZoomableImageView.Img> {

    private static final String TAG_LOG = ZoomableImageView.class
            .getSimpleName();

    /**
     * Created once in initVars with this view as its callback target; it turns pinch and drag
     * gestures into new PositionAndScale values.
     */
    private MultiTouchController<Img> multiTouchController;
    /**
     * The only image shown; it stays null until setImageResource or setImageDrawable creates one,
     * and every user of it checks for null.
     */
    private Img mImgToDisplay;
    private boolean mUseImprovedOnTouchEvent;
    /**
     * Set by setPositionAndScale to whether Img.setPos accepted the last proposed move.
     */
    private boolean mLatestTouchEventProcessed;
    private boolean mAllowRotation;
    private boolean mZoomable;
    private boolean mTabletMode;
    /**
     * Remembered so that an image set later is created with the current view size; both stay 0
     * until the first layout.
     */
    private int mLastWidth;
    private int mLastHeight;
    private GestureDetector mGestureDetector;
    /**
     * Bit flags read by getPositionAndScale and Img.setPos; every constructor sets UI_MODE_ROTATE,
     * so scaling stays uniform and rotation is offered to the controller.
     */
    private int mUIMode;
    private static final int UI_MODE_ROTATE = 1;
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    /**
     * All three constructors set the same mode and call initVars, so each one gets the controller,
     * the gesture detector and the same defaults.
     */
    public ZoomableImageView(Context context) {
        super(context);
        mUIMode = UI_MODE_ROTATE;
        initVars(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUIMode = UI_MODE_ROTATE;
        initVars(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mUIMode = UI_MODE_ROTATE;
        initVars(context);
    }

    public boolean getAllowRotation() {
        return mAllowRotation;
    }

    public void setAllowRotation(boolean newValue) {
        mAllowRotation = newValue;
    }

    public boolean getTabletMode() {
        return mTabletMode;
    }

    public void setTabletMode(boolean newValue) {
        mTabletMode = newValue;
    }

    /**
     * 
     * @return true if this view currently allows the user to zoom the image
     */
    public boolean isZoomable() {
        return mZoomable;
    }

    /**
     * Allows the user to zoom the image
     * 
     * @param newValue
     */
    public void setZoomable(boolean newValue) {
        mZoomable = newValue;
    }

    /**
     * 
     * @return true if this view's image is currently zoomed
     */
    public boolean isZoomed() {
        // Stays false when there is no image or zooming is turned off, whatever the image's scale.
        boolean isZoomed = false;
        if (mImgToDisplay != null && isZoomable()) {
            isZoomed = mImgToDisplay.isZoomed();
        }
        return isZoomed;
    }

    /**
     * 
     * @return true either if the latest touch event was a scroll or a zoom.
     */
    public boolean getLatestTouchEventProcessed() {
        return mLatestTouchEventProcessed;
    }

    /**
     * Sets whether touch events are handled by onImprovedTouchEvent.
     * 
     * @param newValue
     *            if true, touch events go through onImprovedTouchEvent
     */
    public void setUseImprovedOnTouchEvent(boolean newValue) {
        mUseImprovedOnTouchEvent = newValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed;
        // initVars turns improved handling on, so the default View handling applies only after
        // setUseImprovedOnTouchEvent(false).
        if (mUseImprovedOnTouchEvent) {
            processed = onImprovedTouchEvent(event);
        } else {
            processed = super.onTouchEvent(event);
        }
        return processed;
    }
    
    public boolean onImprovedTouchEvent(MotionEvent event) {
        boolean processed;
        // With zooming off the event is reported as unhandled, so the image neither pans nor
        // zooms.
        if(!isZoomable()) {
            processed = false;
        } else {
            // The gesture detector goes first so that a double tap zooms; only events it does not
            // consume reach the multi-touch controller.
            processed = mGestureDetector.onTouchEvent(event);
            if (!processed) {
                processed = multiTouchController.onTouchEvent(event);
                // when the user removes s fingers from
                // the screen, the image often
                // does not fit the screen anymore. So
                // we recenter the image if needed.
                if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP
                        || event.getAction() == MotionEvent.ACTION_POINTER_UP
                        || event.getAction() == MotionEvent.ACTION_POINTER_3_UP) {
                    // Recenters only when the scale has dropped below the fit scale and the image
                    // no longer covers the centered fit box.
                    if (mImgToDisplay != null) {
                        mImgToDisplay.centerImageInsideDrawableAreaIfNeeded();
                    }
                }
            }
        }
        return processed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the black background set in initVars, and the image is then drawn
        // over it.
        super.onDraw(canvas);
        if (mImgToDisplay != null) {
            mImgToDisplay.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mLastWidth = w;
        mLastHeight = h;

        // When image has been already created and then screen orientation is
        // changed then
        // we must update image screen size otherwise new image size
        // calculations will be wrong.
        boolean resized = w != 0 || h != 0;
        // A size of 0 by 0 is skipped because it would give a fit scale of zero; any other new
        // size refits the image and centers it.
        if (mImgToDisplay != null && resized) {
            mImgToDisplay.setViewSize(mLastWidth, mLastHeight);
        }
    }
    
    /**
     * Releases the current image's bitmap. Nothing in this view calls it, so the owner has to.
     */
    public void onDestroy() {
        if (mImgToDisplay != null) {
            mImgToDisplay.unload();
        }
    }

    // ///////////////////////////////////////
    // START Drag Section
    // ///////////////////////////////////////
    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        // Any touch point selects the image, even outside its bounds, so a drag can start anywhere
        // in the view; null is returned while no image is set.
        return mImgToDisplay;
    }

    public void getPositionAndScale(Img img,
            PositionAndScale objPosAndScaleOut) {
        // Gives the controller the current state. With scales 0.5 and 0.5 the uniform scale is
        // 0.5. The flags come from mUIMode, so in UI_MODE_ROTATE the uniform scale and the angle
        // are used and the per-axis scales are not.
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
                (img.getScaleX() + img.getScaleY()) / 2.0f,
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
                img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
                img.getAngle());
    }

    /**
     * The obj argument is not read; the proposal is always applied to the current image, and a
     * refused proposal leaves the image unchanged and skips the redraw.
     */
    public boolean setPositionAndScale(Img obj,
            final PositionAndScale newObjPosAndScale,
            final PointInfo touchPoint) {
        boolean ok = false;
        if (mImgToDisplay != null) {
            ok = mImgToDisplay.setPos(newObjPosAndScale);
        }
        if (ok) {
            // The redraw is posted to the UI thread through the activity; this cast throws
            // ClassCastException if the context is any other type.
            AndroidOpenItemScreen activity = (AndroidOpenItemScreen) getContext();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    invalidate();
                }
            });
        }
        mLatestTouchEventProcessed = ok;
        return ok;
    }

    // Redraws the view when an object gets selected
    public void selectObject(Img obj, PointInfo touchPoint) {
        AndroidOpenItemScreen activity = (AndroidOpenItemScreen) getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                invalidate();
            }
        });

    }

    // ///////////////////////////////////////
    // END Drag Section
    // ///////////////////////////////////////
    /**
     * Sets the image to be displayed
     * 
     * @param resId
     *            Resources id of image
     */
    public void setImageResource(int resId) {
        // The previous image is unloaded even when resId is 0. In that case mImgToDisplay keeps
        // the unloaded Img, whose drawable is null, so nothing is drawn.
        if (mImgToDisplay != null) {
            mImgToDisplay.unload();
        }
        if (resId != 0) {
            // The image is built for the last known view size; before the first layout that size
            // is 0 by 0, and onSizeChanged refits the image later.
            mImgToDisplay = new Img(getResources(), resId, mLastWidth,
                    mLastHeight, mTabletMode, mAllowRotation);
            performCommonImgInitializationTasks();
        }
    }

    /**
     * 
     * Sets the image to be displayed
     * 
     * @param bitmap
     *            an android Bitmap object
     */
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap releases the current image but keeps the unloaded Img, which then draws
        // nothing.
        if (bitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            setImageDrawable(bitmapDrawable);
        } else if (mImgToDisplay != null) {
            mImgToDisplay.unload();
        }
    }

    /**
     * 
     * Sets the image to be displayed
     * 
     * @param drawable
     *            an android BitmapDrawable object
     */
    public void setImageDrawable(BitmapDrawable drawable) {
        if (mImgToDisplay != null) {
            mImgToDisplay.unload();
        }
        if (drawable != null) {
            mImgToDisplay = new Img(getResources(), drawable, mLastWidth,
                    mLastHeight, mTabletMode, mAllowRotation);
            performCommonImgInitializationTasks();
        }
    }

    /**
     * Only posts a redraw so that the newly created Img is painted.
     */
    private void performCommonImgInitializationTasks() {
        AndroidOpenItemScreen activity = (AndroidOpenItemScreen) getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * 
     * @return image Drawable
     */
    public Drawable getDrawable() {
        // Returns null when no image is set or after the image has been unloaded.
        return mImgToDisplay != null ? mImgToDisplay.getDrawable() : null;
    }

    /**
     * Centers the image in the view and resets its scale to fit the view
     */
    public void resetImageScaleAndPosition() {
        if (mImgToDisplay != null) {
            // Recomputes the fit scale, moves the center to the middle of the view and sets the
            // angle back to 0.
            mImgToDisplay.centerImageInsideDrawableArea();
            // Invalidates the view in order to be able to draw again the image
            AndroidOpenItemScreen activity = (AndroidOpenItemScreen) getContext();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    invalidate();
                }
            });
        }
    }

    private void initVars(Context context) {
        if (multiTouchController == null) {
            multiTouchController = new MultiTouchController<ZoomableImageView.Img>(
                    this);
            setBackgroundColor(Color.BLACK);
        }
        // These defaults apply to images created afterwards, because Img copies the rotation and
        // tablet flags when it is constructed and keeps them final.
        setAllowRotation(true);
        setUseImprovedOnTouchEvent(true);
        // mSimpleGestureListener is a field initializer, which runs before the constructor body,
        // so it is already non-null here.
        mGestureDetector = new GestureDetector(context, mSimpleGestureListener);
    }
    
    
    /**
     * Perform a zoom operation on the image in the view, the same way a
     * double tap does.
     * 
     * @param zoomIn
     *            True to perform a zoom in, false to perform a zoom out
     */
    public void zoom(boolean zoomIn) {
        boolean handled = false;
        // Acts only when the request changes the state, zooming in from the fit scale or zooming
        // out from a zoomed scale, because handleDoubleTap toggles between the two.
        if ((zoomIn && !isZoomed()) || (!zoomIn && isZoomed())) {
            if (mImgToDisplay != null) {
                handled = mImgToDisplay.handleDoubleTap();
                if (handled) {
                    AndroidOpenItemScreen activity = (AndroidOpenItemScreen) getContext();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            invalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Double taps toggle between the fit scale and double that scale; the redraw is called
     * directly because the detector is driven from onTouchEvent on the UI thread.
     */
    SimpleOnGestureListener mSimpleGestureListener = new SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean handled = false;
            if (mImgToDisplay != null) {
                handled = mImgToDisplay.handleDoubleTap();
                if (handled) {
                    invalidate();
                }
            }
            return handled;
        }
    };

    /**
     * Holds the drawable, its original size, the drawing area size, and the current center,
     * per-axis scale and angle, together with the bounding box derived from them that draw and
     * containsPoint use.
     */
    class Img {
        private static final float SCREEN_MARGIN = 100;
        /**
         * Cap on zoom, passed through AndroidUtils.dipToPx in the constructor, so the cap that
         * applies is the converted value rather than 3.5 itself.
         */
        private static final float MAX_SCALE_ALLOWED = 3.5f;
        /**
         * Cap on the fit scale in tablet mode, converted in the same way.
         */
        private static final float MAX_INITIAL_SCALE_ALLOWED = 1.4f;
        /**
         * Scales or angles closer than this count as equal; it also lets setPos accept scales
         * slightly above the cap.
         */
        private static final double TOLERANCE_FACTOR = 0.01d;

        private final int mResId;
        private final boolean mRotateImage;
        private final boolean mTabletMode;
        private Drawable mDrawable;
        private int mDrawableAreaWidth;
        private int mDrawableAreaHeight;
        private int mImageOriginalWidth;
        private int mImageOriginalHeight;
        private final float mMaxScaleAllowed;
        private final float mMaxInitialScaleAllowed;

        /**
         * Fit scale stored by the last full centering; setPos refuses pure pans at this scale, so
         * an image shown at its fit stays where it is.
         */
        private float mMaximumContainScale;

        /** position / scale **/
        private float centerX, centerY;
        private float scaleX, scaleY, angle;

        /** bbox in screen coords **/
        private float minX, minY, maxX, maxY;

        public Img(Resources res, int resId, int w, int h, boolean tabletMode,
                boolean rotate) {
            this(true, res, resId, w, h, tabletMode, rotate);
            // The drawable must be assigned before load, which reads its intrinsic size and fits
            // it to the area set by the private constructor.
            mDrawable = res.getDrawable(resId);
            load();
        }

        public Img(Resources res, BitmapDrawable drawable, int w, int h,
                boolean tabletMode, boolean rotate) {
            this(true, res, 0, w, h, tabletMode, rotate);
            mDrawable = drawable;
            load();
        }

        private Img(boolean unused, Resources res, int resId, int w, int h,
                boolean tabletMode, boolean rotate) {
            mResId = resId;
            mDrawableAreaWidth = w;
            mDrawableAreaHeight = h;
            mRotateImage = rotate;
            mTabletMode = tabletMode;
            mMaxScaleAllowed = AndroidUtils.dipToPx(MAX_SCALE_ALLOWED, res);
            mMaxInitialScaleAllowed = AndroidUtils.dipToPx(
                    MAX_INITIAL_SCALE_ALLOWED, res);
        }

        /**
         * Updates image view size and calculates a new fit scaling to center
         * the image in new the area
         */
        public void setViewSize(int width, int height) {
            this.mDrawableAreaWidth = width;
            this.mDrawableAreaHeight = height;
            // The fit of the old size does not bound the fit of the new one
            mMaximumContainScale = 0;
            centerImageInsideDrawableArea();
        }

        private void load() {
            if (mDrawable == null) {
                // Without a drawable the original size stays 0, so the box collapses to the point
                // (0, 0).
                setPos(0, 0, 1.0f, 1.0f, 0, true);
            } else {
                mImageOriginalWidth = mDrawable.getIntrinsicWidth();
                mImageOriginalHeight = mDrawable.getIntrinsicHeight();
                centerImageInsideDrawableArea();
            }
        }

        public void unload() {
            // Only a bitmap from a drawable passed in directly (resource id 0) is recycled, and
            // only when MediaUtils.isRecyclable agrees; a resource drawable's bitmap is left
            // alone.
            if (mResId == 0 && mDrawable != null
                    && mDrawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) mDrawable;
                if (MediaUtils.isRecyclable(bd)) {
                    Bitmap bitmap = bd.getBitmap();
                    bitmap.recycle();
                }
            }
            // Clearing the drawable makes draw skip the image and getDrawable return null, while
            // the view still holds this Img.
            mDrawable = null;
            System.gc();
        }

        public boolean setPos(PositionAndScale newImgPosAndScale) {
            // The controller's offsets become the new center; with anisotropic mode off, both axes
            // get the uniform scale.
            return setPos(
                    newImgPosAndScale.getXOff(),
                    newImgPosAndScale.getYOff(),
                    (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
                            .getScaleX() : newImgPosAndScale.getScale(),
                    (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
                            .getScaleY() : newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle(), false);
        }

        private boolean setPos(float centerX, float centerY, float scaleX,
                float scaleY, float angle, boolean force) {
            // Integer division halves the size before scaling: an 801-pixel width at scale 2 gives
            // ws = 400 * 2 = 800.
            float ws = (mImageOriginalWidth / 2) * scaleX;
            float hs = (mImageOriginalHeight / 2) * scaleY;

            float newMinX = centerX - ws;
            float newMinY = centerY - hs;
            float newMaxX = centerX + ws;
            float newMaxY = centerY + hs;

            // force skips every limit; only centering and the empty-drawable case use it.
            if (!force) {
                // A drag at the fit scale is refused, so an image that just fits the view cannot
                // be moved.
                if (isOnlyAPan(scaleX, scaleY, angle)
                        && isEqualWithTolerance(scaleX, mMaximumContainScale)) {
                    return false;
                }
                // Keeps at least a fifth of the area height covered: with height 1000 the margin
                // is 200, so a move is refused if the image's top goes below 800 or its bottom
                // above 200.
                int screenMarginHeigth = (int) (mDrawableAreaHeight * 0.2);
                if (newMinY > (mDrawableAreaHeight - screenMarginHeigth)
                        || newMaxY < (screenMarginHeigth)) {
                    return false;
                }
                // A pure pan is refused if it would open a gap on one side while the image still
                // overflows the other, for example a left edge at 10 and a right edge past the
                // width.
                if (isOnlyAPan(scaleX, scaleY, angle)
                        && ((newMinX > 0 && newMaxX > mDrawableAreaWidth) || (newMinX < 0 && newMaxX < mDrawableAreaWidth))) {
                    return false;
                }
                // Zooming past the converted cap by more than the tolerance is refused; zooming
                // below the fit scale is allowed here and corrected by recentering once the
                // fingers lift.
                if (scaleX - mMaxScaleAllowed > TOLERANCE_FACTOR
                        || scaleY - mMaxScaleAllowed > TOLERANCE_FACTOR) {
                    return false;
                }
            }

            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;

            // Without rotation the angle is never written and stays 0.
            if (mRotateImage) {
                this.angle = angle;
            }

            this.minX = newMinX;
            this.minY = newMinY;
            this.maxX = newMaxX;
            this.maxY = newMaxY;
            return true;
        }

        public boolean containsPoint(float scrnX, float scrnY) {
            return (scrnX >= minX && scrnX <= maxX && scrnY >= minY && scrnY <= maxY);
        }

        public void draw(Canvas canvas) {
            try {
                canvas.save();

                // dx and dy equal the image center, so rotating about that point turns the
                // drawable in place.
                float dx = (maxX + minX) / 2;
                float dy = (maxY + minY) / 2;

                if (mDrawable != null) {
                    mDrawable.setBounds((int) minX, (int) minY, (int) maxX,
                            (int) maxY);
                    canvas.translate(+dx, +dy);
                    if (mRotateImage) {
                        // The controller's angle is in radians, and Canvas.rotate takes degrees.
                        canvas.rotate(angle * 180 / (float) Math.PI);
                    }
                    canvas.translate(-dx, -dy);
                    mDrawable.draw(canvas);
                }

                canvas.restore();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Error while drawing", ex);
            }
        }

        public Drawable getDrawable() {
            return mDrawable;
        }

        public int getWidth() {
            return mImageOriginalWidth;
        }

        public int getHeight() {
            return mImageOriginalHeight;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }

        public void centerImageInsideDrawableArea() {
            // The fit is stored before setPos, so calculateBestScale and the pan check see the new
            // value; the angle is set back to 0.
            float centerX = mDrawableAreaWidth / 2.0f;
            float centerY = mDrawableAreaHeight / 2.0f;

            mMaximumContainScale = calculateBestScale();
            float scaleX = mMaximumContainScale;
            float scaleY = mMaximumContainScale;
            setPos(centerX, centerY, scaleX, scaleY, 0.0f, true);
        }

        /**
         * Centers the image inside the drawing area if scale < minimum scale
         */
        public void centerImageInsideDrawableAreaIfNeeded() {
            // Example: with a 1000 by 1000 area and a 2000 by 2000 image the fit is 0.5 and the
            // fit box runs from 0 to 1000. A pinch to 0.3 around the center gives a box from 200
            // to 800, so the image is reset to 0.5 at the center. An image zoomed above the fit is
            // left alone.
            float newScale = calculateBestScale();

            float centerX = mDrawableAreaWidth / 2.0f;
            float centerY = mDrawableAreaHeight / 2.0f;

            float ws = (mImageOriginalWidth / 2) * newScale;
            float hs = (mImageOriginalHeight / 2) * newScale;

            float tMinX = centerX - ws;
            float tMinY = centerY - hs;
            float tMaxX = centerX + ws;
            float tMaxY = centerY + hs;

            // The smaller axis scale decides, so an image below the fit on either axis counts.
            float currentScale = Math.min(scaleX, scaleY);

            if (currentScale < newScale
                    && (minX > tMinX || maxX < tMaxX || minY > tMinY || maxY < tMaxY)) {
                setPos(centerX, centerY, newScale, newScale, 0.0f, true);
            }
        }

        /**
         * Handle a double tap event on this image. If the image is fully shown
         * it will be zoomed, if the image is zoomed it will be returned to the
         * fixed zoom position
         * 
         * @return true if the drawable has handled the event
         */
        public boolean handleDoubleTap() {
            // Either axis near the fit counts as fitted. Example: a fit of 0.5 zooms to 1.0 around
            // the current center, or to the converted cap if that is smaller. The move is not
            // forced, so the margin check applies, and true is returned either way.
            float maxScale = calculateBestScale();
            boolean isFitScale = isEqualWithTolerance(scaleX, maxScale)
                    || isEqualWithTolerance(scaleY, maxScale);
            if (isFitScale) {
                maxScale = Math.min(2 * maxScale, mMaxScaleAllowed);
                setPos(centerX, centerY, maxScale, maxScale, 0.0f, false);
            } else {
                // Any other scale, larger or smaller than the fit, returns to the centered fit.
                centerImageInsideDrawableArea();
            }

            return true;
        }

        /**
         * 
         * @return true if this image is zoomed
         */
        public boolean isZoomed() {
            // Zoomed means either axis differs from the fit by at least the tolerance, so a shrunk
            // image also counts as zoomed.
            float maxScale = calculateBestScale();
            return !isEqualWithTolerance(maxScale, scaleX)
                    || !isEqualWithTolerance(maxScale, scaleY);
        }

        private float calculateBestScale() {
            // Example: a 1080 by 1920 area and a 2160 by 1440 image give 0.5 and 1.33, so the fit
            // is 0.5. A zero image dimension makes the float division infinite or NaN instead of
            // throwing.
            float widthScale = (float) mDrawableAreaWidth / mImageOriginalWidth;
            float heightScale = (float) mDrawableAreaHeight
                    / mImageOriginalHeight;
            float bestScale = Math.min(widthScale, heightScale);
            // In tablet mode the fit is also capped at the converted initial limit, so small
            // images are not enlarged beyond it.
            if (mTabletMode) {
                bestScale = Math.min(bestScale, mMaxInitialScaleAllowed);
            } else {
                // Outside tablet mode the result never drops below the fit stored for the current
                // view size (0 before the first centering and after a resize).
                bestScale = Math.max(bestScale, mMaximumContainScale);
            }
            return bestScale;
        }

        /**
         * Changes to scale or angle smaller than the tolerance count as a pan.
         */
        private boolean isOnlyAPan(float newScaleX, float newScaleY,
                float newAngle) {
            return isEqualWithTolerance(newScaleX, scaleX)
                    && isEqualWithTolerance(newScaleY, scaleY)
                    && isEqualWithTolerance(newAngle, angle);
        }

        private boolean isEqualWithTolerance(float valueToCompare,
                float referenceValue) {
            boolean equal = false;
            if (Math.abs(valueToCompare - referenceValue) < TOLERANCE_FACTOR) {
                equal = true;
            }
            return equal;
        }
    }
}
