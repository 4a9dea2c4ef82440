/*
 * Adapts the generic full source view to music. Rows come from the shared detailed row builder,
 * folders use FolderRowThumbnailView, and all three filters are on. Each time a row is bound, it
 * is compared with the source's player so the row can show whether its track is playing, preparing
 * or idle.
 */
package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;

/**
 * Controller of the music list: one track per row, folders as rows, label (playlist), folder and
 * search filters. A row shows whether its track is playing or being prepared.
 */
public class AndroidMusicFullViewController extends AndroidFullSourceViewController {

    private static final String TAG_LOG = AndroidMusicFullViewController.class.getSimpleName();

    /**
     * @param view the music view
     * @param controller the application controller
     */
    public AndroidMusicFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    /**
     * Creates a track row whose click and long click go to onThumbnailClicked and
     * onThumbnailLongClicked.
     */
    @Override
    public ThumbnailView createThumbnailView() {
        // Builds the same detailed row as the chronological view, using this controller, the
        // source and the hosting activity.
        return AndroidChronologicalFullViewController.createDetailedThumbnailView(this, sourcePlugin, getActivity());
    }

    @Override
    public FolderView createFolderView() {
        return new FolderRowThumbnailView(getActivity());
    }

    /**
     * Binds the row, then marks it as playing, preparing or not playing after the source's
     * player.
     */
    @Override
    public void bindThumbnailViewWithItem(ThumbnailView tv, Tuple item) {
        super.bindThumbnailViewWithItem(tv, item);
        // Rows that cannot be marked are left as bound.
        if (tv instanceof MarkableAsPlaying) {
            MarkableAsPlaying markable = (MarkableAsPlaying) tv;
            // Example: the player's current item is 42 and preparing; a row for 42 gets
            // markAsPreparing, while a row for 7 gets STATUS_STOPPED and markAsNonPlaying.
            int status = getPlayingStatus(sourcePlugin, tv.getItemId());
            if (status == ItemPlayer.STATUS_PLAYING) {
                markable.markAsPlaying();
            } else if (status == ItemPlayer.STATUS_PREPARING) {
                markable.markAsPreparing();
            } else {
                markable.markAsNonPlaying();
            }
        }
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
        return true;
    }

    private Activity getActivity() {
        // The view must be an AndroidFullSourceView, or the cast throws ClassCastException.
        return ((AndroidFullSourceView) view).getContainerActivity();
    }

    /**
     * @return the status of the source's player if its current item is the given one, else
     *         ItemPlayer.STATUS_STOPPED
     */
    private static int getPlayingStatus(SourcePlugin sourcePlugin, Long itemId) {
        ItemPlayer player = sourcePlugin.getItemPlayer();
        // A missing player, a row without an id or a different current item all count as stopped;
        // equals compares the ids by value, not by reference.
        if (player == null || itemId == null || !itemId.equals(player.getCurrentItem().getId())) {
            return ItemPlayer.STATUS_STOPPED;
        }
        // Only the current item's row gets the player's real status.
        return player.getStatus();
    }
}
