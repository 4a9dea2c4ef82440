/*
 * A list row showing a folder's name beside a fixed folder icon, used while browsing a media
 * source's folders. buildView inflates the row layout, caches the name label, icon and highlight
 * frame, attaches the layout to this view and returns the icon as the image target for the base
 * class. setFolder, setHighlighted and setViewEnabled then update those cached views, so they
 * depend on buildView having run first.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;

/**
 * Item of the list when the user is browsing the folders of a media source
 */
public class FolderRowThumbnailView extends MediaBaseThumbnailView implements FolderView {

    private static final String TAG_LOG = FolderRowThumbnailView.class.getSimpleName();

    // Model
    private Folder folder;

    // Views
    private TextView lblName;
    private ImageView vwIcon;
    private FrameLayout vwHighlighted;

    public FolderRowThumbnailView(Activity containerActivity) {
        super(containerActivity, false, true);
    }

    protected ImageView buildView(Activity containerActivity) {

        // Load the content view from XML
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderrowthumbnail, null);

        //Retrieve the views
        lblName = (TextView)view.findViewById(R.id.folderrowthumbnail_name);
        vwIcon = (ImageView)view.findViewById(R.id.folderrowthumbnail_icon);
        vwHighlighted = (FrameLayout)view.findViewById(R.id.folderrowthumbnail_highlight);

        // Set the content view
        this.addView(view);

        // Events
        setOnTouchListener(new ThumbnailTouchListener());

        return vwIcon;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Null for every itemId, so no bitmap comes from a provider.
        return null;
    }

    public void setHighlighted(boolean highlighted) {
        // While the item is selected the highlight frame keeps its current visibility, whatever
        // value is passed.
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
        // 255 is fully opaque; 127 is about half, dimming the icon while disabled.
        vwIcon.setAlpha(enabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(enabled ? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled));
        // A disabled row swaps in DisabledTouchListener; enabling attaches a new
        // ThumbnailTouchListener each time.
        setOnTouchListener(enabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    public void setFolder(Folder folder) {

        this.folder = folder;

        // A null folder sets the label to an empty string, and getFolder then returns null.
        String name = folder != null ? folder.getName() : "";

        lblName.setText(name);
    }

    public Folder getFolder() {
        return folder;
    }

}
