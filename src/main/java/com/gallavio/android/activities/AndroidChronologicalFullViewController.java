package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.OnLongClickListener;
import com.gallavio.client.ui.view.ThumbnailView;

import java.lang.reflect.Constructor;

/**
 * Controller of the timeline grid of a source (pictures, videos, files): thumbnails of the
 * source's detailed thumbnail class, folders as square thumbnails, label and folder filters, no
 * search.
 */
public class AndroidChronologicalFullViewController extends AndroidFullSourceViewController {

    private static final String TAG_LOG = AndroidChronologicalFullViewController.class.getSimpleName();

    /**
     * @param view the timeline view
     * @param controller the application controller
     */
    public AndroidChronologicalFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    /**
     * Creates a thumbnail of the source's detailed thumbnail class, whose click and long click
     * go to onThumbnailClicked and onThumbnailLongClicked.
     */
    @Override
    public ThumbnailView createThumbnailView() {
        return createDetailedThumbnailView(this, sourcePlugin, getActivity());
    }

    @Override
    public FolderView createFolderView() {
        return new FolderThumbnailView(getActivity());
    }

    @Override
    public boolean supportsFolderFilter() {
        return true;
    }

    @Override
    public boolean supportsLabelFilter() {
        return true;
    }

    @Override
    public boolean supportsSearchFilter() {
        return false;
    }

    /**
     * @return the activity of the view
     */
    protected Activity getActivity() {
        return ((AndroidFullSourceView) view).getContainerActivity();
    }

    /**
     * Creates a thumbnail view of the source's detailed thumbnail class, as (activity, not summary,
     * square corners), and sends its clicks and long clicks to the controller.
     */
    static ThumbnailView createDetailedThumbnailView(final FullSourceViewController controller,
                                                     SourcePlugin sourcePlugin, Activity activity) {
        Class<?> thumbClass = ((AndroidSourcePlugin) sourcePlugin).getDetailedThumbnailViewClass();
        final ThumbnailView tv;
        try {
            Constructor<?> c = thumbClass.getConstructor(Activity.class, Boolean.class, Boolean.class);
            tv = (ThumbnailView) c.newInstance(activity, Boolean.FALSE, Boolean.FALSE);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create thumbnail view " + thumbClass, e);
        }
        tv.setOnClickListener(new OnClickListener() {
            public void onClick() {
                controller.onThumbnailClicked(tv);
            }
        });
        tv.setOnLongClickListener(new OnLongClickListener() {
            public void onLongClick() {
                controller.onThumbnailLongClicked(tv);
            }
        });
        return tv;
    }
}
