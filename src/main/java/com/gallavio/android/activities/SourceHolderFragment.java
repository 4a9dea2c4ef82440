package com.gallavio.android.activities;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.ZoomableImageView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.IOException;

/** 
 * Fragment showing a single item image, optionally zoomable.
 *
 */
public class SourceHolderFragment extends SherlockFragment {

    private static final String TAG_LOG = SourceHolderFragment.class.getSimpleName();
    
    private ZoomableImageView zoomableImageView;
    
    private boolean isTablet;
    
    // The flag to understand whether this fragment support zooming.
    private boolean isZoomable;
    
    // The source of the view
    private Object resource = null;

    private int resourceNumber = -1;
    
    // This flag is true if the bitmap used to draw the view needs to be recycled.
    private boolean bitmapRecyclable = false;
    
    //////////////////////////////////////////////////
    // Constant strings used to put into arguments. //
    //////////////////////////////////////////////////
    public static final String SET_TABLET_MODE = "setTabletMode";
    public static final String SET_ZOOMABLE = "setZoomable";
    public static final String SET_RESOURCE_NUMBER = "setResourceNumber";
    
    public static final int DEFAULT_RESOURCE_NUMBER = -1;
    
    private static final String RESOURCE = "resource";
    
    /**
     * Creates the fragment, reading any arguments already set.
     */
    public SourceHolderFragment() {
        //initialise variables with default arguments.
        Bundle args = getArguments();
        // The same keys are also read by setArguments and, after a recreate, by onCreate from the
        // saved state.
        if (args != null) {
            isTablet = args.getBoolean(SET_TABLET_MODE);
            isZoomable = args.getBoolean(SET_ZOOMABLE);
            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "New " + this + " with resourceNumber=" + resourceNumber);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // (re)create mode
        if (savedInstanceState != null) {
            isTablet = savedInstanceState.getBoolean(SET_TABLET_MODE);
            isZoomable = savedInstanceState.getBoolean(SET_ZOOMABLE);
            // A String is restored when one was saved; otherwise the value comes from getInt,
            // which yields Integer 0 when nothing was saved under RESOURCE.
            resource = savedInstanceState.getString(RESOURCE) != null ?
                    savedInstanceState.getString(RESOURCE) : savedInstanceState.getInt(RESOURCE);
            resourceNumber = savedInstanceState.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "(Re)created " + this + " with resourceNumber=" + resourceNumber);
        }
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreateView() " + this);
        }
        
        return inflater.inflate(R.layout.view_page_open_item, container, false);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onViewCreated() " + this);
        }
        zoomableImageView = (ZoomableImageView)view.findViewById(R.id.openitem_image);
        zoomableImageView.setAllowRotation(false);
        
        zoomableImageView.setTabletMode(isTablet); 
        
        // Zoomable views take the touch events for themselves, so that
        // they keep behaving correctly while hosted in a scrolling container.
        if (isZoomable) {
            // Must be set before setZoomable below.
            zoomableImageView.setUseImprovedOnTouchEvent(true);
        }

        zoomableImageView.setZoomable(isZoomable);
        
        drawBitmap();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }
        super.onDestroyView();
        
        // Runs after super so the bitmap is released once the view hierarchy is torn down.
        freeBitmap();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState() " + this);
        }
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(SET_TABLET_MODE, isTablet);
        outState.putBoolean(SET_ZOOMABLE, isZoomable);
        
        //The resource is held as an object a can be either an Integer or a String
        if (resource instanceof Integer) outState.putInt(RESOURCE, (Integer)resource);
        else if (resource instanceof String) outState.putString(RESOURCE, (String)resource);

        outState.putInt(SET_RESOURCE_NUMBER, resourceNumber);
    }
    
    /** Return the eventual ZoomableImageView associated with the view */
    public ZoomableImageView getZoomableImageView() {
        Log.trace(TAG_LOG, "getZoomableImageView() " + this);
        return zoomableImageView;
    }
    
    /** Set the eventual ZoomableImageView associated with the view */
    public void setZoomableImageView(ZoomableImageView zoomableImageView) {
        Log.trace(TAG_LOG, "setZoomableImageView() " + this);
        this.zoomableImageView = zoomableImageView;
    }
    
    /** Return the resource object */
    public Object getResource() {
        return this.resource;
    }
    
    /** Set the resource object */
    public void setResource(OpenItemRepresentation newResource) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResource " + newResource);
        }
        
        // The check runs against the old resource, before it is replaced below.
        boolean isTheSameResource = newResource.isTheSameOrBetterThan(this.resource);
        if (isTheSameResource) {
            Log.debug(TAG_LOG, "It is the same resource or a neater version, no need to redraw");
        }
        
        // The resource is replaced even when it is the same or better, so the suggested version is
        // always kept; only the redraw is skipped.
        this.resource = newResource.getSuggestedVersion();
        
        // When the view has not been set on this fragment yet, it is looked up in the activity
        // layout instead.
        if ((zoomableImageView == null) && (getActivity() != null)) {
            zoomableImageView = (ZoomableImageView)getActivity().findViewById(R.id.openitem_image);
        }
        
        // Redraws only when there is a view to draw into, something to draw, and the resource
        // actually changed.
        if ((zoomableImageView != null) && this.resource != null && !isTheSameResource)
            drawBitmap();
    }
    
    /**
     * Compare two arbitrary objects on an immediate type base. This means that two different
     * classes that may but may not inherit from some common ancestor will be considered different
     * 
     * @return true if the object class are the same or if they are not dissimilar
     */
    private boolean compareResources(Object o1, Object o2 ) {
        // Either or both arguments null gives false, even when both are null.
        if (o1 != null && o2 != null) {
            // Classes are matched by simple name only, so two same-named classes from different
            // packages count as equal.
            if (!(o1.getClass().getSimpleName().equals( o2.getClass().getSimpleName() ))) return false;
            if (o1 instanceof Integer && o2 instanceof Integer) {
               if (((Integer)o1).intValue() != ((Integer)o2).intValue()) {
                   return false;
               }
            }
            if (o1 instanceof String && o2 instanceof String) {
               if (!((String)o1).equals((String)o2)) {
                  return false;
               }
            }
            // Same-named types other than Integer and String are equal without comparing their
            // values.
            return true;
        }
        return false;
    }
    
    /** Return the isZoomable flag */
    public boolean isZoomable() {
        return isZoomable;
    }
    
    /** Set the isZoomable flag */
    public void setZoomable(boolean isZoomable) {
        this.isZoomable = isZoomable;
    }
    
    /** Return the isTablet flag */
    public boolean isTablet() {
        return isTablet;
    }
    
    /** Set the isTablet flag */
    public void setTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    /** Set the fragment arguments */
    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            isTablet = args.getBoolean(SET_TABLET_MODE);
            isZoomable = args.getBoolean(SET_ZOOMABLE);
            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
    }
    
    // Given an item bitmap set it up in the imageView
    private void drawBitmap() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "drawBitmap() " + this);
        }
    	
        // The opaque descriptor is used as a drawable resource id; that image is not created here,
        // so it must not be recycled.
        if (resource instanceof Bitmap) {
            zoomableImageView.setImageResource((Integer)((Bitmap)resource).getOpaqueDescriptor());
            bitmapRecyclable = false;
        } else if (resource instanceof String) {
        	// A file path is decoded at screen size, rotated per its EXIF data, and marked for
        	// recycling in freeBitmap.
        	String path = (String)resource;

        	// retrieve screen dimensions
        	Display display = getActivity().getWindowManager().getDefaultDisplay();
        	int width;
        	int height;
    		// Display.getSize exists only from HONEYCOMB_MR2; older releases use the deprecated
    		// width and height getters.
    		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2){
    			width = display.getWidth();  // deprecated
    			height = display.getHeight();  // deprecated
    		} else {
    			Point size = new Point();
    			display.getSize(size);
    			width = size.x;
    			height = size.y;
    		}

    		AppInitializer appInitializer = AppInitializer.getInstance(getActivity());
    		Controller controller = appInitializer.getController();
    		MediaUtils mediaUtils = controller.getMediaUtils();
    		android.graphics.Bitmap currentImgBitmap = mediaUtils.getScaledImageBitmap(width, height, path);
    		// When decoding fails, the view keeps whatever image it had and bitmapRecyclable is
    		// left unchanged.
    		if (currentImgBitmap != null) {
                try {
                    ExifInterface exif = new ExifInterface(path);
                    currentImgBitmap = rotateBitmap(currentImgBitmap, exif);
                    zoomableImageView.setImageBitmap(currentImgBitmap);
                    bitmapRecyclable = true;
                } catch (IOException e) {
                    Log.error("Could not read the EXIF data of the image! "+e.getMessage());
                    zoomableImageView.setImageBitmap(currentImgBitmap);
                    bitmapRecyclable = true;
                }
               
    		}
        }
    }
    
    /**
     * Rotate the image according to the exif data.
     */
    private android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap bitmap, ExifInterface exif) {
        // A file with no orientation tag is treated as ORIENTATION_NORMAL.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        if ((orientation == ExifInterface.ORIENTATION_NORMAL) || (orientation == ExifInterface.ORIENTATION_UNDEFINED)) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            // A vertical flip is mirrored. The other mirrored orientations fall to the default
            // case and are returned as is.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
            default:
                return bitmap;
        }
        // Returns a new bitmap. With ROTATE_90, a 4000x3000 input becomes 3000x4000.
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        
    }
    
    /**
     * Free the bitmap being used by this image view
     */
    public void freeBitmap() {
        if (bitmapRecyclable) {
            if (zoomableImageView != null) {
                // Recycles only when the current resource is still a file path, so a drawable from
                // a resource id is never recycled.
                if (zoomableImageView.getDrawable() instanceof BitmapDrawable && resource instanceof String) {
                    BitmapDrawable bd = (BitmapDrawable)zoomableImageView.getDrawable();
                    // Only bitmaps created here from a file path are recycled,
                    // and only if they have not been recycled already.
                    if (MediaUtils.isRecyclable(bd)) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Recycling bitmap " + bd.getBitmap());
                        }
                        bd.getBitmap().recycle();
                    }
                }
            }
            // Clears the drawable so the view does not keep a reference to the recycled bitmap.
            zoomableImageView.setImageBitmap(null);
        }
    }
    
    /**
     * Set the eventual relative position of this fragment in the list of slides
     * of a slideshow.
     * 
     * @param resourceNumber
     */
    public void setResourceNumber(int resourceNumber) {
        this.resourceNumber = resourceNumber;
    }
    
    /**
     * If this fragment is part of a slides list, then returns this fragment
     * position in the list
     */
    public int getResourceNumber() {
        return resourceNumber;
    }
    
    /**
     * @return <code>true</code> if the picture is zoomed in or out
     */
    public boolean isImageZoomed() {
        // False while no image view is attached.
        return (zoomableImageView != null) && zoomableImageView.isZoomed();
    }
    
    /**
     * Propagate the touch event into the image view to make it zoom and move correctly
     * 
     * @param ev the event
     */
    public void interceptTouch(MotionEvent ev) {
        // Does nothing before onViewCreated has found the image view.
        if (zoomableImageView != null) {
            zoomableImageView.dispatchTouchEvent(ev);
        }
    }
    
    /**
     * Reset zooming levels in the image, if present
     */
    public void zoomOut() {
        if (zoomableImageView != null) {
            zoomableImageView.zoom(false);
        }
    }
}
