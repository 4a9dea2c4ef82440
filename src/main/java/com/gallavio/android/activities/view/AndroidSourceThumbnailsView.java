/*
 * Shows one source in the synchronizing items screen as a vertical stack: a header with title,
 * counter and sync-progress indicator, then one of four content views chosen by Status, which is
 * either a horizontal row of thumbnails or a placeholder for the disabled, empty and
 * very-first-sync empty cases. Most public mutators can be called from any thread because they
 * post their work to the activity's UI thread, where status and the thumbnail container are
 * changed. Adding or replacing a thumbnail moves an empty status to POPULATED, removing the last
 * child goes back to EMPTY, and setEnabled switches DISABLED on or off. updateContentView keeps
 * exactly one status view visible.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceOpener;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * The source thumbnails view is displayed in the synchronizing items screen
 * to represents a source. It contains the thumbnails of the source (if any) and
 * the text describing the source.
 */
public class AndroidSourceThumbnailsView extends LinearLayout implements SourceThumbnailsView {

    private static final String TAG_LOG = AndroidSourceThumbnailsView.class.getSimpleName();
    
    /**
     * Each constant's ordinal indexes statusViews, so one constant means one content view slot,
     * and the constant order is the order the views are added.
     */
    private enum Status {

        POPULATED,
        DISABLED,
        EMPTY,
        VERY_FIRST_EMPTY
    }
    /**
     * Set in the constructor, then read and changed only inside runnables posted to the UI thread.
     */
    private Status status;
    private SourcePlugin sourcePlugin;
    private Localization localization;
    private Customization customization;
    private Configuration configuration;
    private Activity activity;
    private Widget widget;
    /**
     * Created lazily on the first showLinkToMore and then reused; while shown it is a child of
     * thumbsContainer, so it counts in that container's child count.
     */
    private LinkToMoreView more = null;
    private HorizontalScrollView scrollView;
    private LinearLayout thumbsContainer;
    /**
     * In dip; adjustThumbnailViewProperties converts it to pixels for every thumbnail.
     */
    private int thumbnailPadding;

    final View bucketSeparatorView;
    private TextView titleView;
    private TextView counterView;
    private View syncProgressView;
    /**
     * One slot per Status, filled in the constructor.
     */
    private View[] statusViews = new View[Status.values().length];

    public AndroidSourceThumbnailsView(Widget widget, SourcePlugin source) {
        // The container screen must be an Activity, because the cast throws ClassCastException
        // otherwise.
        super((Activity)widget.getContainerUiScreen());
        
        this.sourcePlugin = source;
        this.widget = widget;
        this.activity = (Activity)widget.getContainerUiScreen();
        
        AppInitializer appInitializer = AppInitializer.getInstance(activity.getApplicationContext());
        this.localization = appInitializer.getLocalization();
        this.customization = appInitializer.getCustomization();
        this.configuration = appInitializer.getConfiguration();
        
        this.scrollView = new HorizontalScrollView(getContext());
        this.scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        thumbnailPadding = customization.getMinSummaryThumbnailPadding();

        this.thumbsContainer = (LinearLayout)View.inflate(getContext(), R.layout.vwallsourcesthumbnailscontainer, null);
        this.scrollView.addView(thumbsContainer);
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        this.bucketSeparatorView = View.inflate(getContext(), R.layout.vwbucketseparator, null);
        this.titleView = (TextView) bucketSeparatorView.findViewById(R.id.bucketseparator_lbltitle);
        this.counterView = (TextView) bucketSeparatorView.findViewById(R.id.bucketseparator_lblcounter);
        this.syncProgressView = bucketSeparatorView.findViewById(R.id.bucketseparator_syncprogress);

        // POPULATED reuses the scroll view that holds the thumbnails, and each other status gets
        // its own placeholder built with that status's text.
        for (Status s: Status.values()) {
            if (s == Status.POPULATED) {
                statusViews[s.ordinal()] = scrollView;
            } else {
                statusViews[s.ordinal()] = createPlaceHolderView(activity, s);
            }
        }
        
        // The header comes first, then every status view in ordinal order; all of them stay
        // attached and visibility alone decides which one shows.
        addView(bucketSeparatorView);
        for (View v : statusViews) {
            addView(v);
        }

        // A disabled source starts as DISABLED; an enabled one starts as VERY_FIRST_EMPTY while
        // the media very-first-sync flag is set, else as EMPTY.
        if(sourcePlugin.getConfig().getEnabled()) {
            if (configuration.getMediaVeryFirstSync()) {
                status = Status.VERY_FIRST_EMPTY;
            } else {
                // Right now there are no thumbnails to show, so we report this
                // by default.
                status = Status.EMPTY;
            }
        } else {
            status = Status.DISABLED;
        }
        updateContentView(status);
        
        Drawable bg = getResources().getDrawable(R.drawable.common_source_thumbnail_view_background);
        // setBackground exists from API 16; older platforms need setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= 16) 
            setBackground(bg);
        else 
            setBackgroundDrawable(bg);
        
    }

    public void addThumbnail(final ThumbnailView thumb, final String newTitle,
            final String newCounter) {
        // Index 0 puts the thumbnail at the front; on an empty container 0 is not below the child
        // count, so it is appended, with the same result.
        addThumbnail(thumb, 0, newTitle, newCounter);
    }

    public void addThumbnail(final ThumbnailView thumb, final int index,
            final String newTitle, final String newCounter) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding thumbnail to source view");
        }
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View thumbView = (View) thumb.getThumbnailView();              
                adjustThumbnailViewProperties(thumbView);
                // An out-of-range index, negative or not below the child count, appends at the
                // end. Example: with 3 children, index 3 or 7 both append as the fourth child,
                // after the more link if it is shown.
                if (index >= 0 && index < thumbsContainer.getChildCount()) {
                    thumbsContainer.addView(thumbView, index);
                } else {
                    thumbsContainer.addView(thumbView);
                }

                if (newTitle != null) {
                    titleView.setText(newTitle);
                }
                // A null counter keeps the current text but still makes the counter visible.
                updateCounterView(newCounter);

                // A DISABLED view stays DISABLED; the new thumbnail only shows once
                // setEnabled(true) finds children.
                if (status == Status.VERY_FIRST_EMPTY || status == Status.EMPTY) {
                    status = Status.POPULATED;
                    updateContentView(status);
                }
            }
        });
        // Reset the very first sync flag, so that we display the standard message
        // for an empty summary
        if (configuration.getMediaVeryFirstSync()) {
            // Runs on the calling thread, so the flag can be saved before the posted runnable
            // runs; once false, later calls skip the save.
            configuration.setMediaVeryFirstSync(false);
            configuration.save();
        }
    }

    /**
     * Every thumbnail and the more link get this fixed size from dimension resources; subclasses
     * can override it.
     */
    protected LinearLayout.LayoutParams getThumbnailViewLayoutParams() {
        return new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width),
                getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_height));
    }

    public void showLinkToMore(final OnMoreListener listener) {
        Log.debug(TAG_LOG, "Showing link to more in source bar");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The listener is set again on each call, so a second call swaps the listener on
                // the existing view.
                if(more == null) {
                    more = new LinkToMoreView(getContext(), listener);
                    adjustThumbnailViewProperties(more);
                } 
                more.setOnMoreListener(listener);
                // Adding a view that already has a parent throws IllegalStateException, so it is
                // appended only when it is not yet a child.
                if (thumbsContainer.indexOfChild(more) == -1) {
                    thumbsContainer.addView(more);
                }
            }
        });
    }

    public void hideLinkToMore() {
        Log.debug(TAG_LOG, "Hiding link to more in source bar");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(more != null) {
                    // The view stays in more and is added again by the next showLinkToMore.
                    thumbsContainer.removeView(more);
                }
            }
        });
    }

    public void replaceThumbnail(final ThumbnailView thumbView, final int index) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View thumb = (View) thumbView.getThumbnailView();
                adjustThumbnailViewProperties(thumb);
                // index must be a valid child index; removing then inserting at the same index
                // keeps the other children in place.
                thumbsContainer.removeViewAt(index);
                thumbsContainer.addView(thumb, index);

                if (status == Status.EMPTY || status == Status.VERY_FIRST_EMPTY) {
                    status = Status.POPULATED;
                    updateContentView(status);
                }

            }
        });
    }

    public void removeThumbnail(final int index,
            final String newTitle,
            final String newCounter) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // index must be a valid child index, or removeViewAt fails on the UI thread.
                thumbsContainer.removeViewAt(index);
                updateCounterView(newCounter);

                // The child count includes the more link, so while it is shown removing the last
                // thumbnail does not go back to EMPTY.
                if (status == Status.POPULATED && thumbsContainer.getChildCount() == 0) {
                    status = Status.EMPTY;
                    updateContentView(status);
                }

                if (newTitle != null) {
                    // setTitle posts another runnable, so the title changes after this runnable
                    // ends.
                    setTitle(newTitle);
                }
            }
        });
    }

    public void setTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                 titleView.setText(title);
            }
        });
    }
    // Sets the counter with the given text. Call this method in the UI thread.
    private void updateCounterView(String counter) {
        // Null leaves the text as is and shows it; blank or whitespace-only text, such as "  ",
        // hides the counter with GONE; any other text is set and shown.
        boolean hide = false;
        
        if(counter != null) {
            if("".equals(counter.trim())) {
                hide = true;
            } else {
                counterView.setText(counter);
            }
        }

        counterView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setCounter(final String counter) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                updateCounterView(counter);
            }
        });
    }

    public ThumbnailView createThumbnailView() {
        // Creation goes to the source plugin, which gets the container screen cast to Screen.
        return sourcePlugin.createSummaryThumbnailView((Screen)widget.getContainerUiScreen());
    }

    public void destroy() {
        // Nothing to do
    }

    public void resume() {
        // Nothing to do
    }

    public void pause() {
        // Nothing to do
    }

    public Object getContainerUiScreen() {
        return activity;
    }

    public void setEnabled(final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
               // Enabling picks POPULATED if the container has any child, the more link included,
               // otherwise EMPTY, so VERY_FIRST_EMPTY is never restored; disabling works from any
               // other status.
               if(enabled && status == Status.DISABLED) {
                    if (thumbsContainer.getChildCount() > 0) {
                        status = Status.POPULATED;
                    } else {
                        status = Status.EMPTY;
                    }
                    updateContentView(status);
                } else if (!enabled && status != Status.DISABLED) {
                    status = Status.DISABLED;
                    updateContentView(status);
                }
            }
        });
    }

    public void setSyncInProgress(final boolean syncInProgress) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // GONE rather than INVISIBLE, so the indicator takes no space in the header when
                // hidden.
                syncProgressView.setVisibility(syncInProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows or hide the correct view based on the current status.
     * @param newStatus the news status
     */
    private void updateContentView(Status newStatus) {
        //Hide all the status views
        for (View view : statusViews) {
            // Hiding all views first keeps a single visible content view whatever the previous
            // status was.
            view.setVisibility(View.GONE);
        }
        // Show the view for the active status
        statusViews[newStatus.ordinal()].setVisibility(View.VISIBLE);
    }

    /**
     * Creates the placeholder view (in the synchronizing items screen) to be
     * displayed when there are no items in the source.
     */
    private LinearLayout createPlaceHolderView(Context context, Status status) {
        LinearLayout placeHolder = new LinearLayout(context);
        // Inflating with placeHolder as root attaches the layout's children to it, which the
        // findViewById calls below rely on.
        View.inflate(getContext(), R.layout.vwsourceviewplaceholder, placeHolder);
        TextView textView = (TextView)placeHolder.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView imageView = (ImageView)placeHolder.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        // VERY_FIRST_EMPTY shows the plugin's empty hint, DISABLED the localized disabled text,
        // and any other status the localized placeholder text with ${FOLDER} filled in.
        String text = "";
        if (status == Status.VERY_FIRST_EMPTY) {
            text = sourcePlugin.getEmptyHint();
        } else if (status == Status.DISABLED) {
            text = localization.getLanguageWithSource("source_placeholder_disabled_text",
                    sourcePlugin.getTag());
        } else {
            text = localization.getLanguageWithSource("source_placeholder_text",
                    sourcePlugin.getTag());
            // Replace the hardcoded media folder with one that might be customized
            text = StringUtil.replaceAll(text, "${FOLDER}", customization.getDefaultFilesSDCardDir());
        }
        textView.setText(text);


        // The icon descriptor is cast to Integer and used as a drawable resource id, so it throws
        // ClassCastException for any other type.
        int resId = (Integer)customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getOpaqueDescriptor();
        imageView.setImageResource(resId);
        return placeHolder;
    }

    /**
     * Configure this source thumbnails view linking the view to the source opener.
     * @param opener The opener responsible for the opening of the source
     */
    public void setSourceOpener(final SourceOpener opener) {
        // Clicking the header title area opens this source through the opener; a later call
        // replaces the click listener.
        if(bucketSeparatorView != null) {
            View titleContainer = bucketSeparatorView.findViewById(R.id.bucketseparator_title_container);
            if(titleContainer != null) {
                titleContainer.setClickable(true);
                titleContainer.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        opener.openSource(sourcePlugin);
                    }
                });
            }
        }
    }

    private void adjustThumbnailViewProperties(View thumb) {
        // Each side gets half the padding, so two neighbours are one full padding apart. Example:
        // if the padding converts to 16px, each side gets 8px; an odd value such as 15px truncates
        // to 7px.
        thumb.setPadding(AndroidUtils.dipToPx(thumbnailPadding, this.getContext()) /2 ,
                AndroidUtils.dipToPx(thumbnailPadding, this.getContext()) /2,
                AndroidUtils.dipToPx(thumbnailPadding, this.getContext()) /2,
                AndroidUtils.dipToPx(thumbnailPadding, this.getContext()) /2);
        thumb.setLayoutParams(getThumbnailViewLayoutParams());
    }
}
