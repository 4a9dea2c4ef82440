/*
 * Sizes a timeline-enabled grid of a source's thumbnails to fit the display width. initUIParams
 * takes the column count and spacing cached for the current orientation. It computes them on first
 * use by scanning a range of thumbnail widths, then applies them to gridView and its container.
 * initialize records the width, so requiresInitialization asks for re-initialization when the
 * width later differs. A chronological controller drives the view, and the search item is removed
 * from the options menu.
 */
package com.gallavio.android.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.util.Log;

public abstract class AndroidChronologicalSourceView extends AndroidFullSourceView {

    /**
     * Default thumbnail width in pixels, used when the plugin is not a MediaSourcePlugin; the
     * lower bound is 88% of it, so widths 70 to 80 are tried.
     */
    private static final int MAX_THUMBNAIL_WIDTH = 80;

    private static final String TAG_LOG = AndroidChronologicalSourceView.class.getSimpleName();

    private boolean isResponsiveLayout = false;

    /**
     * -1 marks that orientation as not yet computed; initUIParams computes the pair once and
     * reuses it afterwards.
     */
    private int gridViewBestPaddingLandscape = -1;
    private int bestColNumLandscape = -1;
    private int gridViewBestPaddingPortrait = -1;
    private int bestColNumPortrait = -1;

    /**
     * Width seen at the last initialize, compared against the current width in
     * requiresInitialization.
     */
    private int lastWidth;

    @Override
    public boolean showTimeLine() {
        return true;
    }

    @Override
    public void initialize() {
        super.initialize();

        lastWidth = getDisplayWidth();
    }

    @Override
    protected boolean requiresInitialization() {
        boolean requiresInit = super.requiresInitialization();
        // A width change alone is enough to force re-initialization even when the parent reports
        // none is needed.
        if (!requiresInit) {
            int width = getDisplayWidth();
            if (width != lastWidth) {
                requiresInit = true;
            }
        }
        return requiresInit;
    }

    @Override
    protected void initUIParams() {
        if (isPortraitMode()) {
            if (bestColNumPortrait == -1 || gridViewBestPaddingPortrait == -1) {
                calculateColumnsAndPadding(true);
            }
            setGridViewColumnsAndPadding(bestColNumPortrait, gridViewBestPaddingPortrait);
        } else {
            if (bestColNumLandscape == -1 || gridViewBestPaddingLandscape == -1) {
                calculateColumnsAndPadding(false);
            }
            setGridViewColumnsAndPadding(bestColNumLandscape, gridViewBestPaddingLandscape);
        }
    }

    /**
     * Tries every thumbnail width s from minWidth to maxWidth and keeps the column count whose
     * even gap between columns is the smallest that is not below the customized minimum padding;
     * the result is stored for the given orientation only.
     */
    private void calculateColumnsAndPadding(boolean isPortait) {
        int width = getDisplayWidth();
        // Thumbnail width: min value and max value
        int maxWidth = MAX_THUMBNAIL_WIDTH;
        int minWidth = MAX_THUMBNAIL_WIDTH * 88 / 100;
        if (sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin) sourcePlugin;
            MediaSourcePlugin.ImageProperties props = mediaSourcePlugin.getThumbnailProperties();
            maxWidth = props.maxWidth;
            minWidth = props.minWidth;
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "suggested size for thumb: " + minWidth + " - " + maxWidth);
            }

            // Plugin sizes given in dip are converted to pixels so they can be compared with the
            // pixel display width.
            if (props.isDip) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Converting dimesions for thumb min and max width from "
                            + minWidth + " - " + maxWidth + " to " +
                            AndroidUtils.dipToPx(minWidth, getContainerActivity()) + " - " +
                            AndroidUtils.dipToPx(maxWidth, getContainerActivity()));
                }
                minWidth = AndroidUtils.dipToPx(minWidth, getContainerActivity());
                maxWidth = AndroidUtils.dipToPx(maxWidth, getContainerActivity());
            }
        }

        // We need to find the smallest gap between thumbnails that can be
        // obtained with a thumbnail size within the given interval
        int minPadding = Integer.MAX_VALUE;

        // Fallback when no width in the range yields an acceptable gap: 4 columns spaced by the
        // minimum padding.
        int bestNum = 4;
        int minThumbPadding = customization.getMinDetailedThumbnailPadding();
        int bestPadding = AndroidUtils.dipToPx(minThumbPadding, getContainerActivity());
        for (int s = minWidth; s <= maxWidth; ++s) {
            // Fit in a screen n thumbnails of size s
            int n = width / s;
            int singlePadding;
            if (n > 1) {
                int totalPadding = width - n * s;
                // The leftover width is split across the n-1 gaps between columns; a single column
                // has no gap, so its padding is 0.
                singlePadding = totalPadding / (n - 1);
            } else {
                singlePadding = 0;
            }

            // Because the test is <=, a later, wider s wins ties. Example: width 480, sizes 70 to
            // 80, minimum 4 px. s=70 gives 6 columns and (480-420)/5=12. The gap shrinks as s
            // grows: s=76 gives (480-456)/5=4 and is kept. s=77 gives 3 and is rejected, so the
            // result is 6 columns with 4 px spacing.
            if (singlePadding <= minPadding && singlePadding >= AndroidUtils.dipToPx(minThumbPadding, getContainerActivity())) {
                // We found a new min padding
                bestNum = n;
                bestPadding = singlePadding;
                minPadding = singlePadding;
            }
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "The best number of thumbnails per row is " + bestNum);
        }

        if (isPortait) {
            bestColNumPortrait = bestNum;
            gridViewBestPaddingPortrait = bestPadding;
        } else {
            bestColNumLandscape = bestNum;
            gridViewBestPaddingLandscape = bestPadding;
        }
    }

    private boolean isPortraitMode() {
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void setGridViewColumnsAndPadding(int bestColNum, int gridViewBestPadding) {
        // The first visible position is read before the column count changes so the grid can
        // scroll back to the same item; position 0 needs no restore.
        int firstVisible = gridView.getFirstVisiblePosition();
        gridView.setNumColumns(bestColNum);
        gridView.setHorizontalSpacing(gridViewBestPadding);
        gridView.setVerticalSpacing(gridViewBestPadding);
        if(firstVisible > 0) {
            gridView.setSelection(firstVisible);
        }
        // Update the padding of the container
        gridViewContainer.setPadding(0, gridViewBestPadding, 0, gridViewBestPadding);
    }

    /**
     * Return the width of the display
     */
    private int getDisplayWidth() {

        int width;
        // The grid's own width is used only once it has been laid out (width > 0) and
        // isResponsiveLayout is set; otherwise the whole display width is used.
        if (gridView.getWidth() > 0 && isResponsiveLayout) {
            width = gridView.getWidth();
        } else {
            Point size = new Point();
            Display d = getContainerActivity().getWindowManager().getDefaultDisplay();
            // Display.getSize exists from API 13; older versions fall back to Display.getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                d.getSize(size);
                width = size.x;
            } else {
                width = d.getWidth();
            }
        }
        return width;
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Removes the search entry inherited from the parent menu when it is present.
        MenuItem search = menu.findItem(R.id.menuid_mainscreen_search);
        if (search != null) {
            menu.removeItem(search.getItemId());
        }
    }
}
