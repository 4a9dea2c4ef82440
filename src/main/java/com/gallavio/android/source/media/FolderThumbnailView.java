package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;

/**
 * Folder view, part of the list when the user is browsing the folders of a media source
 */
public class FolderThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private static final String TAG_LOG = FolderThumbnailView.class.getSimpleName();

    // Model
    private Folder folder;

    // Views
    private TextView lblName;
    private ImageView vwIcon;
    private FrameLayout vwHighlighted;

    public FolderThumbnailView(Activity containerActivity) {
        super(containerActivity, false, true);
    }

    protected ImageView buildView(Activity containerActivity) {

        // Load the content view from XML
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);

        //Retrieve the views
        lblName = (TextView)view.findViewById(R.id.folderthumbnail_name);
        vwIcon = (ImageView)view.findViewById(R.id.folderthumbnail_icon);
        vwHighlighted = (FrameLayout)view.findViewById(R.id.folderthumbnail_highlight);

        // Set the content view
        this.addView(view);

        // Events
        setOnTouchListener(new ThumbnailTouchListener());

        // Returns the icon as the image view. The inflated root was already added to this view
        // above.
        return vwIcon;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    public void setHighlighted(boolean highlighted) {
        // The highlight changes only while the item is not selected, so a selected thumbnail keeps
        // its look.
        if(!isItemSelected()) {
            vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // An alpha of 127 out of 255 is about half opacity.
        vwIcon.setAlpha(enabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(enabled ? R.color.folder_thumb_text : R.color.folder_thumb_text_disabled));
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
        // A null folder shows an empty label.
        String name = folder != null ? folder.getName() : "";
        lblName.setText(name);
        // This must run after setText, because the pre-ICS fallback measures the text that was
        // just set.
        addEllipsizeIfNeeded(lblName);
    }

    public Folder getFolder() {
        return folder;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the thumbnail is always as tall as it
        // is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * lblName.setEllipsize is not supported on Android < 4
     * here we use a different way to reproduce the same effect. If the
     * label is bigger than 4 lines, it is truncated: with ...
     */
    private void addEllipsizeIfNeeded(final TextView textView) {
        if (Build.VERSION.SDK_INT < 14) { // if Android < ICS then setEllipsize is not supported
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    // The listener is removed at once so it runs only on the first layout.
                    // Otherwise the setText below would trigger it again.
                    obs.removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > 4) { // if label have more than 4 lines we ellipsize it
                        // getLineEnd(3) is the end of the fourth line. If it is 80, the first 77
                        // characters plus "..." give 80 characters, no longer than the first four
                        // lines.
                        int lineEndIndex = textView.getLayout().getLineEnd(3);
                        String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
                        textView.setText(text);
                    }
                }
            });
        } else { // setEllipsize can be used
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
