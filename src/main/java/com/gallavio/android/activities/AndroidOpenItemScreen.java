/*
 * Shows one media item from a source plugin full screen, with its pages in a ViewPager that wraps
 * from the last page to the first. onCreate reads the plugin id and item id from the intent, takes
 * the plugin's OpenItemScreenController, builds the UI and registers this activity as the
 * controller's screen. The controller then drives the screen through the OpenItemScreen callbacks
 * (images, details, title, play control, progress), which post their view work with runOnUiThread
 * so they can be called from any thread. Swipes reach onPageSelected, which moves the controller
 * and drops fragment references two pages away. The inner adapter caches one SourceHolderFragment
 * per position and shares currentPosition, isZoomable and isDataSetChanged with the activity.
 */
package com.gallavio.android.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.android.activities.view.ZoomableImageView;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * AndroidOpenItemScreen implement the screen to show the cloud items.
 */
public class AndroidOpenItemScreen extends BasicActivity implements OpenItemScreen,
        OnGestureListener, OnPageChangeListener {

    private static final String TAG_LOG = "AndroidOpenItemScreen";

    // Swipe properties, you can change it to make the swipe
    // longer or shorter and speed sensitive
    private static final int SWIPE_MIN_DISTANCE_DP = 120;
    private static final int SWIPE_MAX_OFF_PATH_DP = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY_DP = 200;

    /**
     * Pixel values of the SWIPE_* dp constants, set in onCreate with dipToPx for the current
     * screen density.
     */
    protected int swipeMinDispace;
    protected int swipeMaxOffPath;
    protected int swipeThresholdVelocity;
    /**
     * Commonly used to differentiate between consecutive prev and back actions
     */
    private static final int NUMBER_OF_SECONDS_FOR_ALLOWING_PREVIOUS_NAVIGATION = 3;
    /**
     * The 3 seconds become 3000 ms. moveItemPlayer compares the time since the last track change
     * with this value to choose between replaying the current track and going back to the previous
     * one.
     */
    private static final int NUMBER_OF_MILISECONDS_FOR_ALLOWING_PREVIOUS_NAVIGATION = NUMBER_OF_SECONDS_FOR_ALLOWING_PREVIOUS_NAVIGATION * 1000;
    /**
     * Gets the touch events that the image view did not consume in onTouchEvent; this activity is
     * its listener.
     */
    private GestureDetector gestureDetector;

    protected Controller controller;
    protected Localization localization;
    protected ZoomableImageView imageView;
    protected ImageButton buttonPrevious;
    protected ImageButton buttonNext;
    protected SourcePlugin sourcePlugin;
    /**
     * Read again by the adapter's getItem, which passes tablet mode to each new fragment.
     */
    private AndroidConfiguration configuration;

    /**
     * Commonly used to differentiate between consecutive prev and back actions
     */
    private long timestampSinceTrackChanged;

    /**
     * Looked up in initUI. The play-control methods check playControlContainer and unplayableLabel
     * for null before using them, but not playControl.
     */
    protected TextView detailsName;
    protected LinearLayout detailsContainer;
    protected RelativeLayout layItemInfoPanel;
    protected ImageView playControl;
    protected LinearLayout playControlContainer;
    protected TextView unplayableLabel;

    /**
     * True only while the image view shows a bitmap decoded here from a file path. freeBitmap
     * recycles only in that case, so images set by resource id are left alone.
     */
    private boolean bitmapRecyclable = false;

    /**
     * Comes from the source plugin in onCreate. When it is null, initUI and the controller set-up
     * are skipped.
     */
    private OpenItemScreenController openItemScreenController;
    private final String TAG_INTENT = TAG_LOG + "Intent";

    /**
     * Starts true. initUI sets it to false when the pager opens on a page other than 0, so the
     * first onPageSelected, fired by that initial setCurrentItem, only records the position and
     * does not move the controller.
     */
    private boolean isViewPagerInitializationCompleted = true;
    private SourceHolderViewPager viewPager;
    private SourceHolderFragmentStatePagerAdapter viewPagerAdapter;
    /**
     * Copied into the arguments of each fragment the adapter creates, and pushed to the current
     * fragment by setImageZoomable.
     */
    private boolean isZoomable = false;
    /**
     * Page index last recorded by onPageSelected. onFileDeleted resets it to 0 when it would fall
     * past the shrunken end.
     */
    private int currentPosition = 0;

    /**
     * The last values accepted by setDetails. They let it skip rebuilding the details panel when
     * the controller repeats the same data.
     */
    private String lastName = null;
    private Vector lastLabels = new Vector();
    private Vector lastValues = new Vector();
    private String lastExportedServicesLabel = null;
    private String[] lastExportedServicesValues = null;
    private boolean lastIsCopyrighted = false;

    // Used in order to set manually the progress indeterminate mode of the
    // fragment.
    protected boolean progressDisplayed = false;

    /** Set when the set of displayed items has changed. */
    public boolean isDataSetChanged = false;

    private static final int FIRST_PAGE = 0;

    // Scroll states of the view pager
    private int currentState;
    /**
     * The two latest pager scroll states. They are updated only while the pager sits on the first
     * or last page, where a drag that ends idle without changing page makes the pager wrap.
     */
    private int previousState;

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Every user interaction is reported to the controller after the default handling has run.
        openItemScreenController.onUserInteraction();
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Creating screen");
        }
        // The controller, configuration and localization must be fetched before initUI, which
        // reads the configuration for tablet mode.
        AppInitializer appInitializer = AppInitializer.getInstance(this);
        controller = appInitializer.getController();
        configuration = appInitializer.getConfiguration();
        localization = appInitializer.getLocalization();

        // Window features have to be requested before setContentView, which initUI calls further
        // down.
        requestWindowFeatures();

        // Create Gesture Detector
        gestureDetector = new GestureDetector(this, this);

        // Convert swipe values to current density
        swipeMinDispace = AndroidUtils.dipToPx(SWIPE_MIN_DISTANCE_DP, this);
        swipeMaxOffPath = AndroidUtils.dipToPx(SWIPE_MAX_OFF_PATH_DP, this);
        swipeThresholdVelocity = AndroidUtils.dipToPx(SWIPE_THRESHOLD_VELOCITY_DP, this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // -1 marks a plugin id that was not supplied. itemId stays null when there are no extras.
        int sourcePluginId = -1;
        Long itemId = null;

        if (extras != null) {
            sourcePluginId = extras.getInt("SourcePluginId", -1);
            Log.trace(TAG_INTENT, "getting source plugin from intent extras , value is " + sourcePluginId);
            // The id extra is read as a boxed Long. A non-null value makes the screen attach to
            // the controller once initialization ends.
            itemId = (Long) getIntent().getExtras().get("id");
            Log.trace(TAG_INTENT, "getting id from intent , value is " + itemId);
        } else {
            Log.trace(TAG_INTENT, "extras are null");
        }

        if (sourcePluginId == -1) {
            Log.info(TAG_LOG, "Missing source plugin id, using music "
                    + " as best candidate");

            // Falls back to a fixed plugin id, so sourcePluginId is never -1 after this point.
            sourcePluginId = 512;
        }

        if (sourcePluginId != -1) {

            SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();

            sourcePlugin = sourcePluginManager.getSource(sourcePluginId);
            // The screen cannot work without the plugin's controller. Every later callback goes
            // through it.
            openItemScreenController = sourcePlugin.getOpenItemScreenController();

            if (openItemScreenController == null) {
                Log.error(TAG_LOG, "No controller! This screen needs a controller before being created");
            } else {
                initUI(configuration);

                // Each press starts a new thread that runs moveItemPlayer, so the controller's
                // navigation work does not block the UI thread. The view updates it causes come
                // back through the runOnUiThread wrappers.
                if (buttonPrevious != null) {
                    buttonPrevious.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    moveItemPlayer(-1);
                                }
                            });
                            t.start();
                        }
                    });
                }
                if (buttonNext != null) {
                    buttonNext.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    moveItemPlayer(1);
                                }
                            });
                            t.start();
                        }
                    });
                }
                // Seeds the navigation clock, so a Previous press in the first 3 seconds steps
                // back instead of replaying.
                timestampSinceTrackChanged = System.currentTimeMillis();
                // The screen is registered before initScreen runs. initScreen receives true only
                // on a fresh start, that is, when there is no saved instance state.
                openItemScreenController.setOpenItemScreen(this);
                openItemScreenController.initScreen(savedInstanceState == null);

                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Screen fully initialized " + this);
                }
                if (itemId != null) {
                    openItemScreenController.attach();
                }
            }
        } else {
            Log.error(TAG_LOG, "Unknown app source id, cannot show preview");
            controller.getDisplayManager().hideScreen(this);
        }
        // Shows the up arrow; onMenuItemSelected handles the resulting android.R.id.home item.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected boolean showCrouton() {
        // Always true in this class. Subclasses can override it.
        return true;
    }

    protected void requestWindowFeatures() {
        // Turns on the determinate and indeterminate progress bars used by setActionBarProgress
        // and setProgressBarVisible, and lets the action bar overlay the content.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a new id extra has an effect: the same screen re-attaches to the controller. The
        // plugin and the UI built in onCreate stay as they are, and getIntent still returns the
        // original intent.
        if (intent.getExtras() != null) {
            Log.trace(TAG_INTENT, "intent.getExtras = " + intent.getExtras());
            Long id = (Long) intent.getExtras().get("id");
            Log.trace(TAG_INTENT, "intent.getExtras.getid = " + id);
            if (id != null) {
                openItemScreenController.attach();
            }
        } else {
            Log.trace(TAG_INTENT, "intent.getExtras = " + intent.getExtras());
        }
    }

    /**
     * Must run after openItemScreenController is set, because the starting page and the page count
     * are read from it.
     */
    protected void initUI(Configuration configuration) {
        Log.trace(TAG_LOG, "Initializing UI");

        setContentView(R.layout.actopenitem);

        imageView = (ZoomableImageView) findViewById(R.id.openitem_imgpreview);
        // The standalone image view is set up with rotation disabled and the plain touch handling.
        // Tablet mode comes from the device info.
        imageView.setAllowRotation(false);
        imageView.setTabletMode(configuration.getDeviceInfo().isTablet());
        imageView.setUseImprovedOnTouchEvent(false);

        // The controller's current track index is the page the pager opens on.
        int positionForCurrentFragment = openItemScreenController.getCurrentPosition().getTrack();
        viewPager = (SourceHolderViewPager)findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);
        if (positionForCurrentFragment != FIRST_PAGE) {
            isViewPagerInitializationCompleted = false;
        }
        // The adapter is sized once from the controller's element count. In this class only
        // onFileDeleted changes that count afterwards.
        viewPagerAdapter = new SourceHolderFragmentStatePagerAdapter(getSupportFragmentManager(), openItemScreenController.getNumberOfDisplayedElements());
        viewPager.setAdapter(viewPagerAdapter);

        // When the view pager is shown, the fragment related to the main item in UI will be displayed
        // This enforces the accuracy of the check on the detection of open item title
        viewPager.setCurrentItem(positionForCurrentFragment);

        detailsName = (TextView) findViewById(R.id.openitem_lblname);
        detailsContainer = (LinearLayout) findViewById(R.id.openitem_layitemdetails);
        layItemInfoPanel = (RelativeLayout) findViewById(R.id.openitem_layinfopanel);
	playControlContainer = (LinearLayout) findViewById(R.id.openitem_layplay);
        playControl = (ImageView) findViewById(R.id.openitem_btnplay);
        unplayableLabel = (TextView) findViewById(R.id.openitem_lblunplayable);
        // The details panel starts hidden. toggleDetails and the info menu item show it again.
        setItemDetailVisible(false);

        // Tapping either the detail rows or the panel around them hides the panel.
        LinearLayout layItemDetails = (LinearLayout) findViewById(R.id.openitem_layitemdetails);
        layItemDetails.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                setItemDetailVisible(false);
            }
        });

        layItemInfoPanel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                setItemDetailVisible(false);
            }
        });


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart have finished, so the controller learns that the views
        // exist before it starts updating them.
        openItemScreenController.screenReady();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {

        // The controller state is torn down only if the controller is still bound to this
        // instance. A newer screen that has already registered itself keeps its binding.
        if (openItemScreenController != null) {
            if (openItemScreenController.getOpenItemScreen() == this) {
                openItemScreenController.onDestroyScreen();
            }
        }
        super.onDestroy();

        // Runs after super.onDestroy, and only recycles a bitmap that was decoded from a file.
        freeBitmap();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        // Back first closes a visible details panel, then resets a zoomed standalone image.
        // Returning true consumes the key, so onBackPressed is not reached in those cases. Only
        // when neither applies does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (canHideDetails() && layItemInfoPanel.getVisibility() ==
                View.VISIBLE) {

                toggleDetails();
                ret = true;

            } else if (imageView.isZoomed()){

                imageView.resetImageScaleAndPosition();
                ret = true;
            }
        }

        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onFling(
        MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Swipe is disabled on this screen
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Just some experimental stuff:
        imageView.onImprovedTouchEvent(motionEvent);

        // Fall back to the gesture detector
        if (imageView.getLatestTouchEventProcessed()) {
            return true;
        } else {
            // Events that the image view did not consume go to the gesture detector, whose
            // callbacks below mostly report them as consumed.
            return gestureDetector.onTouchEvent(motionEvent);
        }
    }

    /** {@inheritDoc} */
    public void onLongPress(MotionEvent e) {
    }

    /** {@inheritDoc} */
    public boolean onScroll(
        MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    /** {@inheritDoc} */
    public void onShowPress(MotionEvent e) {
    }

    /** {@inheritDoc} */
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /** {@inheritDoc} */
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown is what lets GestureDetector keep following the rest of the
        // gesture.
        return true;
    }

    /** {@inheritDoc} */
    public Object getUiScreen() {
        return this;
    }

    /** {@inheritDoc} */
    public int getScreenId() {
        return 7;
    }

    /** {@inheritDoc} */
    public void close() {
        // Closing goes through the display manager, not through finish().
        controller.getDisplayManager().hideScreen(this);
    }

    /** {@inheritDoc} */
    public void setImage(final OpenItemRepresentation openItemRepresentation, final int page) {

        // Representations that are not valid are ignored. Valid ones are attached to the fragment
        // for the page on the UI thread, inside ImageViewChanger, so memory errors and other
        // failures become user messages.
        if(openItemRepresentation.isValid()) {
            runOnUiThread(new ImageViewChanger() {
                protected void changeImageView() throws OutOfMemoryError, Exception {
                    attachBitmapToFragment(page, openItemRepresentation);
                }
            });
        }
    }

    /** External reference to the menu */
    protected Menu menu;

    /** Reference to the share menu item */
    private MenuItem shareMenu;

    /** Reference to the share submenu item */
    private DialogOption[] shareSubmenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is kept for setDownloadIconVisibile, which does nothing until this
        // method has run.
        this.menu = menu;
        getSupportMenuInflater().inflate(R.menu.menu_openitemscreen, menu);
        // save a reference to the share submenu
        shareMenu = menu.findItem(R.id.menuid_share);
        // generate the elements of the SubMenu
        openItemScreenController.updateMenu();
        // The controller's updateMenu runs after the inflation and the share lookup above it.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save-to-gallery title is refreshed each time the menu is prepared. The item is
        // hidden while the current item is downloading to the gallery, and nothing here shows it
        // again; setDownloadIconVisibile does that.
        boolean r = super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.menuid_savetogallery) != null) {
            menu.findItem(R.id.menuid_savetogallery).setTitle(getSaveToDeviceMenuItemTitle());
            boolean isDownloadingToGallery = openItemScreenController.isCurrentItemDownloadingToGallery();
            if (isDownloadingToGallery) {
                menu.findItem(R.id.menuid_savetogallery).setVisible(false);
            }
        }
        return r;
    }

    /**
     * Retrieves the title for the menu item with the download drawable icon.
     * @return the title to be set in the menu
     */
    protected CharSequence getSaveToDeviceMenuItemTitle() {
        // Subclasses can override this to label the download item differently.
        return getApplicationContext().getResources().getString(R.string.share_option_save_to_gallery);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                // Up navigation asks the display manager for another screen and passes it the
                // current source plugin.
                controller.getDisplayManager().showScreen(4,sourcePlugin);
                break;

            case R.id.menuid_share:
                // erase and reload the share submenu
                shareMenu.getSubMenu().clear();
                // The options are fetched again on every tap, so the submenu follows the current
                // item. Each option's menu id comes from ShareSubmenuHelper, which the cases below
                // dispatch on.
                shareSubmenu = openItemScreenController.shareButtonDropdownOptions();
                for (int i = 0; i < shareSubmenu.length; i ++) {
                    shareMenu.getSubMenu().addSubMenu(0,
                            ShareSubmenuHelper.getCorrectMenuId(shareSubmenu[i]),
                            0,
                            shareSubmenu[i].getDescription());
                }
                handled = true;
                break;

            // Every share target is handed to the helper by its menu id.
            case R.id.menuid_share_via_email:
            case R.id.menuid_share_via_mms:
            case R.id.menuid_sent_to_facebook:
            case R.id.menuid_sent_to_youtube:
            case R.id.menuid_sent_to_flickr:
            case R.id.menuid_sent_to_picasa:
            case R.id.menuid_sent_to_twitter:
                // pass the chosen menu item to the share helper
                ShareSubmenuHelper.chooseActionOnDropdownDialog(item.getItemId());
                handled = true;
                break;

            case R.id.menuid_info:
                openItemScreenController.toggleDetails();
                handled = true;
                break;

            case R.id.menuid_delete:
                openItemScreenController.deleteButtonSelected();
                handled = true;
                break;

            case R.id.menuid_savetogallery:
                openItemScreenController.downloadButtonSelected();
                // Hidden at once, so the download cannot be started twice from the menu;
                // onPrepareOptionsMenu keeps it hidden while the download runs.
                item.setVisible(false);
                handled = true;
                break;

            default:
                break;
        };

        // Ids not listed above return false.
        return handled;
    }

    public void setDownloadIconVisibile(boolean visible) {

        Log.trace(TAG_LOG, "setting visibility of savetogallery menu item to " + visible);
        // Does nothing before onCreateOptionsMenu has stored the menu, or when the inflated menu
        // has no save-to-gallery item.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menuid_savetogallery);
            if (item != null ) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Sets the sample factor from the ratio of the shorter side to its requested size. Example: a
     * 4000x3000 image with a 1080x1920 request gives round(3000/1920) = 2; a 3000x4000 image gives
     * round(3000/1080) = 3. If the ratio rounds to 0, as with round(900/1920), BitmapFactory
     * treats it like 1. The decoder may also round the factor down to a power of two.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width

            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmapFromResource(
            String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap; it only fills outWidth and
        // outHeight for the sample size calculation.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize =
                calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The real decode, scaled down by inSampleSize. It returns null if the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Rotate the bitmap taking into account the meta-data defined by
     * ExifInterface
     * @param bitmap The bitmap to be rotated
     * @param exif The ExifInterface of the image from which the bitmap has
     * been created
     */
    private Bitmap rotateBitmap(Bitmap bitmap, ExifInterface exif) {
        // Returns the input bitmap itself when no transform applies, or a new bitmap otherwise.
        // The input bitmap is not recycled here.
        Bitmap rotatedBitmap = bitmap;

        // A missing orientation tag defaults to ORIENTATION_NORMAL, so the bitmap is returned
        // unchanged.
        int orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Orientations without a case below, such as horizontal flip or transpose, still reach
        // createBitmap with an identity matrix, so they come out unchanged.
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED
                && orientation != ExifInterface.ORIENTATION_NORMAL) {

            Matrix m = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.postRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.postRotate(180);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.postScale(1, -1);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Rotating by -90 degrees is the same as rotating by 270 degrees.
                    m.postRotate(-90);
                    break;
            }
            // The whole bitmap is redrawn through the matrix; the last argument, true, filters the
            // result while scaling and rotating.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
        }

        return rotatedBitmap;
    }

    protected void attachBitmapToView(final String path, final int pageNumber) {
        // Empty paths, or a view that is not built yet, are ignored without any message.
        if (path == null || path.length() == 0 || imageView == null) {
            return;
        }

        runOnUiThread(new ImageViewChanger() {
            protected void changeImageView() throws OutOfMemoryError, Exception {

                Display display = AndroidOpenItemScreen.this.getWindowManager().getDefaultDisplay();
                // Decodes to about the display size rather than the full image resolution, which
                // limits the memory a large photo needs.
                Bitmap b = decodeSampledBitmapFromResource(path, display.getWidth(), display.getHeight());
                try {
                    // If the EXIF data cannot be read, the bitmap is shown without rotation.
                    b = rotateBitmap(b, new ExifInterface(path));
                } catch (IOException e) {
                    // The decoded bitmap is shown as it is
                    Log.error(TAG_LOG, "Cannot read the EXIF data of the image", e);
                }
                // Marks the bitmap as owned by this screen, so freeBitmap may recycle it later.
                bitmapRecyclable = true;

                imageView.setImageBitmap(b);
            }
        });
    }

    protected void attachBitmapToView(final com.gallavio.client.ui.Bitmap bitmap, final int pageNumber) {
        if (bitmap == null) {
            return;
        }

        runOnUiThread(new ImageViewChanger() {
            protected void changeImageView() throws OutOfMemoryError, Exception {
                // The opaque descriptor must be an Integer drawable resource id. Any other type
                // makes the cast throw, and ImageViewChanger reports that as an image that cannot
                // be opened. Resource images are never recycled.
                bitmapRecyclable = false;
                imageView.setImageResource((Integer) bitmap.getOpaqueDescriptor());
            }
        });
    }

    /** This method actually attaches the Bitmap to the image view */
    protected void attachBitmapToFragment(int pageNumber,
                                          OpenItemRepresentation openItemRepresentation) {

        // Retrieving
        SourceHolderFragment item = (SourceHolderFragment)viewPagerAdapter.getItem(pageNumber);

        // Neighbours wrap around. With 5 pages, page 0 has previous 4 and next 1; page 4 has
        // previous 3 and next 0.
        int previousPosition = (pageNumber == FIRST_PAGE)? (viewPagerAdapter.getCount()-1):pageNumber - 1;
        SourceHolderFragment previousPagerItem = (SourceHolderFragment)viewPagerAdapter
                .getItem(previousPosition);

        int nextPosition = (pageNumber == (viewPagerAdapter.getCount()-1))? FIRST_PAGE:pageNumber + 1;
        SourceHolderFragment nextPagerItem = (SourceHolderFragment)viewPagerAdapter
                .getItem(nextPosition);

        if (Log.isLoggable(Log.DEBUG)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("attachBitmapToFragment()").append(" ").append(pageNumber);
            stringBuilder.append("\n").append("current: ").append(item);
            stringBuilder.append("\n").append("previous:").append(previousPagerItem);
            stringBuilder.append("\n").append("next:").append(nextPagerItem);
            stringBuilder.append("\n").append("bitmap:").append(openItemRepresentation.toString());
            stringBuilder.append("\n").append("item_no:").append(openItemScreenController.getCurrentPosition());
            Log.debug(TAG_LOG, stringBuilder.toString());
        }
        // Updating
        if (item.getResourceNumber() == pageNumber) {
            item.setResource(openItemRepresentation);
            if (isDataSetChanged) {
                isDataSetChanged = false;
                viewPager.setScrollable(true);
            }
        } else if (previousPagerItem != null && previousPagerItem.getResourceNumber() == pageNumber) {

            previousPagerItem.setResource(openItemRepresentation);

        } else if (nextPagerItem != null && nextPagerItem.getResourceNumber() == pageNumber) {

            nextPagerItem.setResource(openItemRepresentation);
        }
    }

    /** Simply modifies the item number by the specified offset. */
    protected void moveItemPlayer(int offset) {
        // Runs on the worker threads started by the buttons. Example: Previous pressed while
        // playing, 5 s after the last change, replays the track; pressed within 3 s, or while not
        // playing, it goes to the previous item. An offset of 0 counts as Previous.
        long currentTimestamp = System.currentTimeMillis();

        // Next
        if (offset > 0) {
            openItemScreenController.next();

        // Previous
        } else {
            if (openItemScreenController.isPlaying() &&
                    currentTimestamp >= timestampSinceTrackChanged +
                    NUMBER_OF_MILISECONDS_FOR_ALLOWING_PREVIOUS_NAVIGATION) {
                openItemScreenController.replay();
            } else {
                openItemScreenController.previous();
            }
        }
        // Every press restarts the 3-second window, so two quick Previous presses step back twice.
        timestampSinceTrackChanged = currentTimestamp;
        openItemScreenController.updateMenu();
    }

    /**
     * Called when the current file is deleted.
     *
     * @param positionToBeReloaded the position of the current item on the UI
     */
    public void onFileDeleted(final Integer positionToBeReloaded) {
        Log.trace(TAG_LOG, "onFileDeleted()");

        // Removing the fragment references
        final int newTotalItems;
        // The neighbour fragment indexes are taken from the old page count, before it shrinks by
        // one.
        int positionForPreviousFragment = (currentPosition == FIRST_PAGE) ?
                (viewPagerAdapter.getCount() - 1) : (currentPosition - 1);
        int positionForNextFragment = (currentPosition == (viewPagerAdapter.getCount() - 1)) ?
                FIRST_PAGE : (currentPosition + 1);
        newTotalItems = viewPagerAdapter.getCount() - 1;

        // If the deleted item was the last page, the current position wraps to 0. Example: 5 pages
        // at position 4 give 4 remaining pages, so the position becomes 0.
        if (currentPosition >= newTotalItems) {
            currentPosition = FIRST_PAGE;
        }
        // While this is true, the adapter's getItem rewrites the arguments of every fragment it
        // returns. attachBitmapToFragment clears it once the current page receives its image.
        isDataSetChanged = true;
        // TODO is using both the number and the position correct?
        if (viewPagerAdapter.getItem(currentPosition) != null) {
            ((SourceHolderFragment)(viewPagerAdapter.getItem(currentPosition))).
                    setResourceNumber(currentPosition);
        }
        // The fragments around the current page get resource numbers based on the new count, so
        // later images are matched against those numbers.
        if (viewPagerAdapter.getItem(positionForPreviousFragment) != null) {
            int previousPosition = (currentPosition == FIRST_PAGE) ? (newTotalItems - 1) : (currentPosition - 1);
            ((SourceHolderFragment)(viewPagerAdapter.getItem(positionForPreviousFragment))).
                    setResourceNumber(previousPosition);
        }
        if (viewPagerAdapter.getItem(positionForNextFragment) != null) {
            int nextPosition = (currentPosition == (newTotalItems - 1)) ? FIRST_PAGE : (currentPosition + 1);
            ((SourceHolderFragment)(viewPagerAdapter.getItem(positionForNextFragment))).
                    setResourceNumber(nextPosition);
        }

        runOnUiThread(new Runnable() {
            public void run() {

                // Example: with 4 pages left, a reload position of 4 sends the pager to page 0 and
                // marks initialization complete, while a reload position of 2 stays on page 2.
                if (positionToBeReloaded >= newTotalItems) {
                    isViewPagerInitializationCompleted = true;
                }
                viewPagerAdapter.setNumberOfImages(newTotalItems);
                // notifyDataSetChanged asks getItemPosition about each page, which returns
                // POSITION_NONE when the current position is the first or last page, so the pager
                // recreates those pages.
                viewPagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem((positionToBeReloaded >= newTotalItems)? FIRST_PAGE:positionToBeReloaded);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void setTitle(final String title) {
        // Only the action bar title changes, and it is posted to the UI thread so the controller
        // can call this from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                getSupportActionBar().setTitle(title);
            }
        });
    }

    /** {@inheritDoc} */
    public void setDetails(final String name, final Vector labels, final Vector values,
            final String exportedServicesLabel, final String[] exportedServicesValues,
            final boolean isCopyrighted) {

        // We attempt to compare this value to the currently set one
        if (StringUtil.areEqualOrBothNull(lastName, name) &&
            StringUtil.areEqualOrBothNull(lastLabels, labels) &&
            StringUtil.areEqualOrBothNull(lastValues, values) &&
            StringUtil.areEqualOrBothNull(
                    lastExportedServicesLabel, exportedServicesLabel) &&
            StringUtil.areEqualOrBothNull(
                    lastExportedServicesValues, exportedServicesValues) &&
            (lastIsCopyrighted == isCopyrighted)) {

            Log.debug(TAG_LOG, "Skipped refresh of details that were not changed");

        } else {

            Log.debug(TAG_LOG, "Details changed");

            lastName = name;
            lastLabels = labels;
            lastValues = values;
            lastExportedServicesLabel = exportedServicesLabel;
            lastExportedServicesValues = exportedServicesValues;
            lastIsCopyrighted = isCopyrighted;

            runOnUiThread(new Runnable() {
                public void run() {
                    setDetailsInternal(
                            name, labels, values, exportedServicesLabel,
                            exportedServicesValues, isCopyrighted);
                }
            });
        }
    }

    protected void setDetailsInternal(
            String name, Vector labels, Vector values, String exportedServicesLabel,
            String[] exportedServicesValues, boolean isCopyrighted) {

        // Must run on the UI thread, because it rebuilds views; setDetails posts it there.
        if (Log.isLoggable(Log.TRACE)) {
            int i = (exportedServicesValues == null) ? 0 : exportedServicesValues.length;
            Log.trace(TAG_LOG, "setDetailsInternal " + name + " with " + i + " exported values");
        }

        // A screen whose views were never built just logs and returns.
        if (detailsContainer == null) {
            Log.error(TAG_LOG, "Cannot set details: screen not initialized");
            return;
        }

        // Set the name
        detailsName.setText(name);

        // Clear the container
        detailsContainer.removeViews(1, detailsContainer.getChildCount() - 1);

        // Set the display values
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Children are removed from index 1 onwards, so the container's first child survives each
        // rebuild. One inflated row is then appended per label; values is read at the same index,
        // so it needs at least as many elements as labels.
        for (int i=0; i<labels.size(); ++i) {
            String label = (String) labels.elementAt(i);
            String value = (String) values.elementAt(i);

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Setting " + label + " to \"" + value + "\"");
            }

            View detailView = layoutInflater.inflate(R.layout.vwopenitemdetail, null);

            TextView labelView = (TextView) detailView.findViewById(R.id.openitemdetail_lblLabel);
            TextView valueView = (TextView) detailView.findViewById(R.id.openitemdetail_lblValue);

            labelView.setText(label);
            valueView.setText(value);

            detailsContainer.addView(detailView);
        }

        // Set the published icons
        if (exportedServicesLabel != null) {
            // A non-null label requires exportedServicesValues to be non-null too, because the
            // loop below reads its length.
            View publishedView = layoutInflater.inflate(R.layout.vwopenitempublished, null);
            TextView labelView = (TextView) publishedView.findViewById(R.id.openitempublished_lblLabel);
            LinearLayout iconsView = (LinearLayout) publishedView.findViewById(R.id.openitempublished_layIcons);

            labelView.setText(exportedServicesLabel);

            ExternalServiceCache services = controller.getExternalServiceCache();

            for (int i=0; i<exportedServicesValues.length; ++i) {
                String serviceName = exportedServicesValues[i];
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Parsed exported service: " + serviceName);
                }
                ImageView iconView = new ImageView(this);
                // The email service always uses a bundled drawable. Other services take their icon
                // from the external service cache.
                if(serviceName.equals("email")) {
                    // Email icon hard coded
                    iconView.setImageResource(R.drawable.openitem_imgemail);

                } else {
                    // An unknown service or a missing icon leaves an empty ImageView, which still
                    // gets padding and a slot in the icon row.
                    Service service = services.getCachedService(serviceName);
                    if (service != null) {
                        byte[] iconBytes = service.getIcon();
                        if(iconBytes != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                            iconView.setImageBitmap(bitmap);
                        }
                    }
                }

                // Each icon has 2 dp of side padding and is capped at 20x20 dp, keeping its aspect
                // ratio.
                iconView.setPadding(AndroidUtils.dipToPx(2, this), 0, AndroidUtils.dipToPx(2, this), 0);
                iconView.setAdjustViewBounds(true);
                iconView.setMaxHeight(AndroidUtils.dipToPx(20, this));
                iconView.setMaxWidth(AndroidUtils.dipToPx(20, this));

                iconsView.addView(iconView);
            }

            detailsContainer.addView(publishedView);
        }

        // Support for legal item
        setIsCopyrightedDetailsInternal(layoutInflater, isCopyrighted);
    }

    /**
     * Sets the copyright info into the open item screen details.
     *
     * @param layoutInflater the layout inflater
     * @param isCopyrighted true if the copyright info must be set
     */
    protected void setIsCopyrightedDetailsInternal(
            LayoutInflater layoutInflater, boolean isCopyrighted) {

        if (isCopyrighted) {

            // Hard-code the copyright values,
            // in order to make it appear at the end of the list
            String label = localization.getLanguage("open_item_copyrighted_label");
            String value = localization.getLanguage("open_item_copyrighted_value");

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Showing copyrighted info");
            }

            View detailView = layoutInflater.inflate(R.layout.vwopenitemcopyrighted, null);

            TextView labelView = (TextView) detailView.findViewById(R.id.openitemcopyrighted_lbllabel);
            TextView valueView = (TextView) detailView.findViewById(R.id.openitemcopyrighted_lblvalue);

            labelView.setText(label);
            valueView.setText(value);

            detailsContainer.addView(detailView);

        }
    }

    /** {@inheritDoc} */
    public void toggleDetails() {
        // Does nothing when canHideDetails returns false in a subclass. Otherwise it flips the
        // panel between VISIBLE and GONE.
        if (canHideDetails()) {
            if (layItemInfoPanel.getVisibility() == View.VISIBLE) {
                setItemDetailVisible(false);
            } else {
                setItemDetailVisible(true);
            }
        }
    }

    private void setItemDetailVisible(boolean visible) {
        // GONE, not INVISIBLE, so the hidden panel takes no layout space.
        layItemInfoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** {@inheritDoc} */
    public void hidePlayControl(final String errorMessage) {
            // With a null message, the container, the button and the label are all hidden. With a
            // message, the label shows it and the play button is made visible again, while its
            // container stays hidden.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (playControlContainer != null) {
                        playControlContainer.setVisibility(View.GONE);
                    }
                    playControl.setVisibility(View.GONE);
                    if (errorMessage != null) {
                        if (unplayableLabel != null) {
                            unplayableLabel.setText(errorMessage);
                            unplayableLabel.setVisibility(View.VISIBLE);
                        }
                        playControl.setVisibility(View.VISIBLE);
                    } else {
                        if (unplayableLabel != null) {
                            unplayableLabel.setVisibility(View.GONE);
                        }
                    }
                }
            });
    }

    /** {@inheritDoc} */
    public void showPlayControl(final OnPlayListener onPlayListener, final int iconType) {

        if (Log.isLoggable(Log.DEBUG)) {
            // isShown is read on the calling thread, only for this log line.
            Log.debug(TAG_LOG, "Is imageView shown? " + ((imageView.isShown())? "yes":"no"));
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // A null listener keeps whatever click listener the button already had.
                if (onPlayListener != null) {
                    playControl.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPlayListener.onPlay();
                        }
                    });
                }
                if (playControlContainer != null) {
                    playControlContainer.setVisibility(View.VISIBLE);
                }
                if (unplayableLabel != null) {
                    unplayableLabel.setVisibility(View.GONE);
                }
                imageView.setVisibility(View.VISIBLE);
                // The icon is chosen before the button is made visible. An unknown icon type keeps
                // the previous image but the button is still shown.
                redrawPlayControl(playControl, iconType);
                playControl.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Maps the OpenItemScreen icon constants to drawables. Any other value leaves the current
     * image in place.
     */
    protected static void redrawPlayControl(ImageView playControl, int iconType) {
        switch (iconType) {
            // PLAY and RESUME share the play icon.
            case OpenItemScreen.PLAY:
            case OpenItemScreen.RESUME:
                playControl.setImageResource(R.drawable.openitem_btnplay);
                break;
            case OpenItemScreen.OPEN:
                playControl.setImageResource(R.drawable.openitem_btnopen);
                break;
            case OpenItemScreen.DOWNLOAD:
                playControl.setImageResource(R.drawable.openitem_btndownload);
                break;
            case OpenItemScreen.PAUSE:
                playControl.setImageResource(R.drawable.openitem_btnpause);
                break;
            default:
                // Invisible prepare state (without UI feedback)
                Log.debug(TAG_LOG, "Invisible prepare with no UI feedback");
                break;
        }
    }

    private void freeBitmap() {
        // Only bitmaps that this screen decoded from files are recycled; MediaUtils.isRecyclable
        // decides for the drawable itself.
        if (bitmapRecyclable) {
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)imageView.getDrawable();
                if (MediaUtils.isRecyclable(bd)) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Recycling bitmap " + bd.getBitmap());
                    }
                    bd.getBitmap().recycle();
                }
            }
            // The view is cleared after recycling, because drawing a recycled bitmap would throw.
            imageView.setImageBitmap(null);
        }
    }

    /** {@inheritDoc} */
    public void setImageZoomable(boolean zoomable) {

        // Stored for fragments created later, applied to the current fragment if it exists, and
        // applied to the standalone image view as well.
        isZoomable = zoomable;
        if (viewPagerAdapter != null) {
            if (viewPagerAdapter.getItem(currentPosition) != null)
            ((SourceHolderFragment)(viewPagerAdapter.getItem(currentPosition))).setZoomable(isZoomable);
        }
        imageView.setZoomable(zoomable);
    }

    /** {@inheritDoc} */
    public void setActionBarMessage(final String actionBarMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                getSupportActionBar().setSubtitle(actionBarMessage);
            }
        });
    }

    /** {@inheritDoc} */
    public void setActionBarProgress(final Progress progress) {
        // Only file and music plugins show progress. The indeterminate spinner is visible while
        // the percentage is 0. The bar is updated only after setProgressBarVisible(true); the
        // percentage is multiplied by 100 to fit the 0 to 10000 window progress range, so 45
        // becomes 4500.
        SourcePlugin sourcePlugin = this.sourcePlugin;
        if (sourcePlugin instanceof FileSourcePlugin || sourcePlugin instanceof MusicSourcePlugin) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setSupportProgressBarIndeterminateVisibility(progress.getPercentage() == 0);
                    if (progressDisplayed) {
                        int aProgress = progress.getPercentage() * 100;
                        setSupportProgress(aProgress);
                    }
                }
            });

        } // Other plugins are not using the progress bar.
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.ui.OpenItemScreen#getContainerUiScreen
     */
    public Object getContainerUiScreen() {
        return this;
    }

    /** {@inheritDoc} */
    public void pause(){}

    /** {@inheritDoc} */
    public void resume(){}

    /** {@inheritDoc} */
    public void destroy(){}

    /**
     * Hook for subclasses: returning false stops toggleDetails and the Back key from hiding the
     * panel.
     */
    protected boolean canHideDetails() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed(){
        // Back first zooms out a zoomed page. Otherwise the screen closes only while the
        // controller is still bound to this instance; if it is bound to another screen, Back does
        // nothing here.
        SourceHolderFragment currentItem = null;
        if (viewPagerAdapter != null) {
            currentItem = (SourceHolderFragment)(viewPagerAdapter.getItem(currentPosition));
        }
        if (currentItem != null && currentItem.isImageZoomed()) {
            currentItem.zoomOut();
        } else if (openItemScreenController.getOpenItemScreen() == this) {
            openItemScreenController.onDestroyScreen();
            super.onBackPressed();
        }
    }

    /**
     * Sets the visibility of the progress bar.
     * The following sources are managed:
     * FILE, PICTURE, MUSIC and VIDEO.
     * @param visible true if the progress bar must be shown.
     */
    public void setProgressBarVisible(final boolean visible) {

        // Limited to the file, music, picture and video plugins. progressDisplayed is written on
        // the UI thread, the same thread on which setActionBarProgress reads it.
        SourcePlugin sourcePlugin = this.sourcePlugin;
        if (sourcePlugin instanceof FileSourcePlugin ||
                sourcePlugin instanceof MusicSourcePlugin ||
                sourcePlugin instanceof PictureSourcePlugin ||
                sourcePlugin instanceof VideoSourcePlugin) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDisplayed = visible;
                    setSupportProgressBarVisibility(visible);
                }
            });
        } // Other plugins are not using the progress bar.
    }

    /**
     * Test is the item is cloud only (not on the device)
     *
     * @return true if the item is only on the cloud
     */
    protected boolean isCloudOnlyItem () {
        // Delegates to the controller, for use by subclasses.
        return openItemScreenController.isCloudOnlyItem();
    }

    /**
     * Test is the item is device only (not on the cloud)
     *
     * @return true if the item is only on the device
     */
    protected boolean isDeviceOnlyItem () {
        // Delegates to the controller, for use by subclasses.
        return openItemScreenController.isDeviceOnlyItem();
    }

    /**
     * Base for the UI-thread runnables that change images. It hints a garbage collection first. An
     * OutOfMemoryError shows the insufficient-memory message, and any Exception shows the
     * cannot-open message; other Errors are not caught.
     */
    protected abstract class ImageViewChanger implements Runnable {
        public void run() {
            System.gc();

            try {
                changeImageView();
            } catch (OutOfMemoryError oom) {
                Log.error(TAG_LOG, "Cannot show image", oom);
                controller.getDisplayManager().showMessage(AndroidOpenItemScreen.this,
                        controller.getLocalization().getLanguage("dialog_insufficient_memory"));
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot show image", e);
                controller.getDisplayManager().showMessage(AndroidOpenItemScreen.this,
                        controller.getLocalization().getLanguage("dialog_cannot_open_image"));
            }
        }

        protected abstract void changeImageView() throws OutOfMemoryError, Exception;
    }

    /**
     * Extends the FragmentPagerAdapter
     */
    public class SourceHolderFragmentStatePagerAdapter extends FragmentPagerAdapter {

        /**
         * Backup cache by position for fragments that the FragmentManager cannot yet find under
         * the tag that FragmentPagerAdapter gives its pages.
         */
        private SparseArray<SourceHolderFragment> displayedFragments;
        private int numberOfImages;

        public SourceHolderFragmentStatePagerAdapter(FragmentManager fm, int numberOfImages){
            super(fm);
            this.numberOfImages = numberOfImages;
            displayedFragments = new SparseArray<>();
        }

        public void setNumberOfImages(int number) {
            numberOfImages = number;
        }

        @Override
        public int getCount() {
            return numberOfImages;
        }

        @Override
        public Fragment getItem(int position) {

            // Looks in the FragmentManager first, then in the local cache. A fragment is created
            // only when neither has one for this position.
            SourceHolderFragment sourceHolderFragment = (SourceHolderFragment)getSupportFragmentManager().
                    findFragmentByTag(calculateFragmentTagUsingPosition(position));
            if (sourceHolderFragment == null) {
                sourceHolderFragment = displayedFragments.get(position);
            }

            // Arguments are rebuilt for a new fragment, or for a cached one while a deletion is
            // pending, so the tablet mode, zoom flag and resource number reflect the current
            // state.
            if (sourceHolderFragment == null || isDataSetChanged) {

                Bundle bundle = new Bundle();
                bundle.putBoolean("setTabletMode", configuration.getDeviceInfo().isTablet());
                bundle.putBoolean("setZoomable", isZoomable);
                // A fragment's resource number starts out equal to its position; onFileDeleted can
                // change it later.
                bundle.putInt("setResourceNumber", position); // TODO is using a number correct?
                if (sourceHolderFragment == null) {
                    sourceHolderFragment = new SourceHolderFragment();
                }
                displayedFragments.put(position, sourceHolderFragment);
                sourceHolderFragment.setArguments(bundle);
            }

            return sourceHolderFragment;
        }

        @Override
        public int getItemPosition(Object object){
            // At either end, POSITION_NONE makes notifyDataSetChanged recreate the pages.
            // Elsewhere the default keeps them in place.
            if (currentPosition == FIRST_PAGE || currentPosition == (viewPagerAdapter.getCount() - 1)) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        private String calculateFragmentTagUsingPosition(int position) {
            // Uses the tag format FragmentPagerAdapter gives its pages, built from the pager's
            // view id and the position.
            return "android:switcher:" + viewPager.getId() + ":" + position;
        }

        public void removeReference(int position) {
            // With 3 pages or fewer, every page is the current page or one of its two neighbours,
            // so nothing is removed.
            if (getCount() > 3) {
                Log.debug(TAG_LOG, "Removing obsolete reference");

                SourceHolderFragment sourceHolderFragment = (SourceHolderFragment)getSupportFragmentManager().
                        findFragmentByTag(calculateFragmentTagUsingPosition(position));
                if (sourceHolderFragment != null) {
                    // The fragment's bitmap is freed before the fragment is removed from the
                    // manager, and the cache entry is dropped even when no fragment was found.
                    sourceHolderFragment.freeBitmap();
                    getSupportFragmentManager().beginTransaction().remove(sourceHolderFragment).commit();
                }
                displayedFragments.delete(position);

            } else {
                Log.debug(TAG_LOG, "Items being navigated are 3 or less, no need to remove references");
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "destroyItem()" + object + " position: " + position);
            }

            // The reference is removed before the superclass detaches the page.
            removeReference(position);

            super.destroyItem(container, position, object);
        }

        public boolean isImageZoomed() {
            // Works on the page at the activity's currentPosition, creating that page through
            // getItem if needed.
            return ((SourceHolderFragment)getItem(currentPosition)).isImageZoomed();
        }

        public void interceptTouch(MotionEvent ev) {
            ((SourceHolderFragment)getItem(currentPosition)).interceptTouch(ev);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int currentPage = viewPager.getCurrentItem();

        // On middle pages, settling turns swiping off until onPageScrolled reports the pager at
        // rest, and the wrap states are not recorded.
        if (currentPage != viewPagerAdapter.getCount() - 1 && currentPage != FIRST_PAGE) {
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                viewPager.setScrollable(false);
            }
            return;
        }

        // At the first or last page, wrap around to the other end
        previousState = currentState;
        currentState = state;
        // A drag that ends idle without a page change at an end jumps to the other end. Example:
        // with 5 pages, dragging past page 4 moves to page 0.
        if (previousState == ViewPager.SCROLL_STATE_DRAGGING && currentState == ViewPager.SCROLL_STATE_IDLE) {
            viewPager.setScrollable(false);
            viewPager.setCurrentItem((currentPage == FIRST_PAGE)?(viewPagerAdapter.getCount() - 1):FIRST_PAGE );
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A zero offset means the pager is at rest on a page, so swiping that was turned off
        // during settling or wrapping is turned back on.
        if (positionOffset == 0 && positionOffsetPixels == 0 && (!viewPager.isScrollable())) {
            viewPager.setScrollable(true);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onPageSelected() position:" + position + " item_no:" + currentPosition);
        }
        // Skipped for the selection caused by the initial setCurrentItem, so the controller is not
        // moved to the page it already shows.
        if (isViewPagerInitializationCompleted) {

            // Reset the progress display status
            progressDisplayed = false;

            // Force a title refresh
            if (!(sourcePlugin instanceof FileSourcePlugin)) {
                // The file plugin keeps its existing title. Other plugins get a title built for
                // the new position.
                setTitle(openItemScreenController.createScreenTitle(position));
            }

            // Allocating and forgetting the reference for the swiped item
            int removedReference;
            int allocatedReference;
            // A step of +1, or a wrap from the last page to page 0, counts as forward; anything
            // else counts as backward. With 5 pages: 1 to 2 removes page 0; 3 to 2 removes page 4;
            // 4 to 0 removes page 3; 0 to 4 removes page 1.
            if (position - currentPosition == 1 || currentPosition - position == viewPagerAdapter.getCount() - 1) {

                allocatedReference = (currentPosition + 2) % viewPagerAdapter.getCount();
                removedReference = (position < 2) ? (position - 2 + viewPagerAdapter.getCount()) : (position - 2);
            } else {

                allocatedReference = (currentPosition - 2) % viewPagerAdapter.getCount();
                removedReference = (position >= viewPagerAdapter.getCount() - 2) ?
                        (position + 2 - viewPagerAdapter.getCount()) : (position + 2);
            }
            if (allocatedReference < 0) {
                allocatedReference += viewPagerAdapter.getCount();
            }

            // UI activities
            openItemScreenController.moveTo(position);

            // The page two steps behind the direction of travel is released only after the
            // controller has moved.
            viewPagerAdapter.removeReference(removedReference);
        }

        // The position is always recorded and initialization marked complete, even when the work
        // above was skipped.
        currentPosition = position;
        isViewPagerInitializationCompleted = true;
        // The menu is refreshed on every page change, so the save and share items match the new
        // item.
        openItemScreenController.updateMenu();
    }


    @Deprecated
    private void logMemoryUsage(final String string) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        if (mi.lowMemory) {
            // Reports available memory in KB, as an error when the system flags low memory. For
            // example, 524288000 bytes are logged as 512000K.
            Log.error(TAG_LOG, "Available memory" + string + ": " + (mi.availMem / 1024) + "K (LOW!)");
        } else {
            Log.debug(TAG_LOG, "Available memory" + string + ": " + (mi.availMem / 1024) + "K");
        }
    }

    @Override
    public void showActionBar(final OpenItemScreenController.ActionBarListener actionBarListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                // The listener is told only when the bar actually goes from hidden to shown; an
                // already visible bar causes no callback.
                if (!actionBar.isShowing()) {
                    Log.trace(TAG_LOG, "showing action bar ");
                    actionBar.show();
                    if (actionBarListener != null) {
                        actionBarListener.onActionBarVisibilityChanged(true);
                    }
                }
            }
        });
    }
}
