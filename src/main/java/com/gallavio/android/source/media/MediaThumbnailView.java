/*
 * Builds a square thumbnail for one media item: a bordered frame that holds an item-specific
 * layout supplied by subclasses, three hidden status marks, a selection overlay and a check mark.
 * buildView assembles this tree, finds the thumbnail image and copies its corner radius to the
 * marks so they line up with it. setItem refreshes the marks for the new item. setItemSelected and
 * setHighlighted swap the frame's border drawable between plain, selected and highlighted
 * variants, each in a summary and a detailed style. Highlighting takes precedence, and clearing it
 * falls back to the selection state.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;

/**
 * View containing the thumbnail of the media item
 */
public abstract class MediaThumbnailView
        extends MediaBaseThumbnailView {

    private static final String TAG_LOG = MediaThumbnailView.class.getSimpleName();
    
    protected static final int RESOURCE_UNDEFINED = -1;

    /**
     * Frame that holds every layer of the thumbnail; its background drawable is the border that
     * selection and highlight swap.
     */
    private FrameLayout thumbContainer;

    /**
     * Found by getThumbnailResourceId at the end of buildView, so it is null until buildView has
     * run.
     */
    protected View thumbView;
    private View selectedOverlay;
    private ImageView selectedCheckMark;
    
    public MediaThumbnailView(Activity container,
    		                  Boolean alternativeBorder,
                              Boolean useRoundCorners) {
        super(container, alternativeBorder, useRoundCorners);
    }
    
    @Override
    protected ImageView buildView(Activity container) {
        // Create the media thumbnail view
        thumbContainer = (FrameLayout) inflate(getContext(), R.layout.vwthumbnailcontainer, null);
        
        // Summary views get the summary border with no padding; detailed views get the detailed
        // border plus padding so the border shows around the content.
        if (isSummaryView()) {
            thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
        } else {
            thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
            // 2dp padding on every side of the detailed view container
            thumbContainer.setPadding(
                    AndroidUtils.dipToPx(2, getContext()),
                    AndroidUtils.dipToPx(2, getContext()),
                    AndroidUtils.dipToPx(2, getContext()),
                    AndroidUtils.dipToPx(2, getContext())
                    );
        }
        
        // Inflate the item type specific layout into the container
        int layoutResource = getLayoutResourceId();
        // A non-null root attaches the inflated layout to thumbContainer, so it becomes the bottom
        // layer under the marks and overlay.
        inflate(getContext(), layoutResource, thumbContainer);
        
        // Create the view that overlaps the background when the item is selected
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is false so the check mark takes its layout params from the container but
        // is added only later, as the top layer.
        selectedCheckMark = (ImageView)inflater.inflate(R.layout.vwthumbnailselectedcheckmark, thumbContainer, false);
        selectedOverlay = inflate(getContext(), R.layout.vwthumbnailselectedoverlay, null);
        
        // The three marks are 28x28dp, start hidden, and are shown later by updateMarks from
        // setItem.
        accessDeniedMark = new RoundedImageView(getContext());
        accessDeniedMark.setLayoutParams(new FrameLayout.LayoutParams(
                AndroidUtils.dipToPx(28, getContext()), AndroidUtils.dipToPx(28, getContext())));
        accessDeniedMark.setImageResource(R.drawable.common_imgaccessdenied);
        accessDeniedMark.setVisibility(View.GONE);
        
        localOnlyMark = new RoundedImageView(getContext());
        localOnlyMark.setLayoutParams(new FrameLayout.LayoutParams(
                AndroidUtils.dipToPx(28, getContext()), AndroidUtils.dipToPx(28, getContext())));
        localOnlyMark.setImageResource(R.drawable.common_imglocalonly);
        localOnlyMark.setVisibility(View.GONE);
        
        remoteOnlyMark = new RoundedImageView(getContext());
        remoteOnlyMark.setLayoutParams(new FrameLayout.LayoutParams(
                AndroidUtils.dipToPx(28, getContext()), AndroidUtils.dipToPx(28, getContext())));
        remoteOnlyMark.setImageResource(R.drawable.common_imgoncloud);
        remoteOnlyMark.setVisibility(View.GONE);
        
        // Children added later are drawn on top, so the order is: item layout, status marks,
        // selection overlay, check mark.
        thumbContainer.addView(accessDeniedMark);
        thumbContainer.addView(localOnlyMark);
        thumbContainer.addView(remoteOnlyMark);
        thumbContainer.addView(selectedOverlay);
        thumbContainer.addView(selectedCheckMark);
        
        addView(thumbContainer);
        setClickable(true);
        
        // Looked up only after the container is attached, since findViewById searches this view's
        // descendants.
        thumbView = findViewById(getThumbnailResourceId());
        
        setOnTouchListener(new ThumbnailTouchListener());
        
        ImageView thumb = (ImageView)findViewById(getThumbnailImageResourceId());
        ImageView fixedSizeThumb = (ImageView)findViewById(getThumbnailFixedImageResourceId());

        // The regular thumbnail is preferred; the fixed-size one supplies the corners only when
        // the regular one is not a RoundedImageView.
        RoundedImageView thumbCorners = null;
        if (thumb != null && thumb instanceof RoundedImageView) {
            thumbCorners = (RoundedImageView)thumb;
        } else if (fixedSizeThumb != null && fixedSizeThumb instanceof RoundedImageView) {
            thumbCorners = (RoundedImageView)fixedSizeThumb;
        }

        // Detailed views without rounded corners get radius 0, and the marks below copy whatever
        // radius results, so their corners always match the thumbnail.
        if (!isSummaryView() && !useRoundedCornersInDetailedView) {
            thumbCorners.setRadius(0);
        }

        float radius = thumbCorners.getRadius();
        accessDeniedMark.setRadius(radius);
        localOnlyMark.setRadius(radius);
        remoteOnlyMark.setRadius(radius);
        // Returns the regular image even when the radius came from the fixed-size one.
        return thumb;
    }

    /**
     * The resource id of the layout that must be inflated for a specific type of element
     */
    protected abstract int getLayoutResourceId();

    /**
     * The resource id corresponding to the thumbnail image file. It must be defined in the
     * inflated layout.
     */
    protected abstract int getThumbnailImageResourceId();
    
    /**
     * The resource id corresponding to the fixed size thumbnail image. It must be defined in the
     * inflated layout.
     */
    protected abstract int getThumbnailFixedImageResourceId();
    
    /**
     * The resource id corresponding to the thumbnail view. It must be defined in the
     * inflated layout.
     */
    protected abstract int getThumbnailResourceId();
    
    /**
     * Keeps the view square: with a 120px-wide cell the height spec becomes 120px too.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view: the width spec is used for the height too
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    
    @Override
    public void setItem(Tuple item) {
        // The base class stores the item first so updateMarks works on the new one.
        super.setItem(item);
        updateMarks();

    }
    
    @Override
    public void setItemSelected(boolean selected){
        // The base class records the state that setHighlighted later reads through isItemSelected.
        super.setItemSelected(selected);
        if (selected) {
            if (isSummaryView()) {
                thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_selected);
            } else {
                thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_selected);
            }
            // The overlay and check mark follow selection only; highlighting never touches them.
            selectedOverlay.setVisibility(View.VISIBLE);
            selectedCheckMark.setVisibility(View.VISIBLE);
        } else {
            if (isSummaryView()) {
                thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
            } else {
                thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
            }
            selectedOverlay.setVisibility(View.GONE);
            selectedCheckMark.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // A highlighted border replaces the selected one while highlighted, whatever the selection
        // state.
        if (highlighted) {
            if (isSummaryView()) {
                thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_highlighted);
            } else {
                thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_highlighted);
            }
        } else {
            // Removing the highlight restores the selected or plain border, so a selected item
            // stays visibly selected.
            if (isItemSelected()) {
                if (isSummaryView()) {
                    thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_selected);
                } else {
                    thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_selected);
                }
            } else {
                if (isSummaryView()) {
                    thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
                } else {
                    thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
                }
            }
        }
    }

    /**
     * Adds an ellipsize when the textView is too long
     */
    @SuppressWarnings("deprecation")
    protected void addEllipsizeIfNeeded(final TextView textView) {
        // Below API 14 the text is truncated by hand to three lines
        if (Build.VERSION.SDK_INT < 14) {
            // Older platforms are handled after layout, because line count and Layout are not
            // available before the text has been laid out.
            final ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    // Removed before setText, whose relayout would otherwise call this listener
                    // again.
                    obs.removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > 3) {
                        // End offset of the third line; three characters are dropped to fit "...",
                        // so a third line ending at offset 90 keeps 87 characters plus the dots.
                        int lineEndIndex = textView.getLayout().getLineEnd(2);
                        String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else {
            // Newer platforms ellipsize at the end natively.
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }        
    }
}
