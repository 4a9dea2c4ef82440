/*
 * Switches a thumbnail between three indicators found by tag inside the given view: a non-playing
 * image, a playing image whose drawable may be animated, and a preparing frame holding a spinning
 * image. Each mark method posts its work to the activity's UI thread, looks the views up again,
 * and then makes exactly one indicator visible. All mandatory tagged views must exist in the
 * layout. The preparing background image is the only optional one.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.androidsync.R;
import com.gallavio.client.ui.view.MarkableAsPlaying;

class PluginToMarkAsPlaying implements MarkableAsPlaying {

    /**
     * INVISIBLE keeps each indicator's layout space, so switching states does not move the other
     * views.
     */
    private static final int OFF = View.INVISIBLE;
    private static final int ON = View.VISIBLE;

    private final Activity activity;
    private final View view;

    private ImageView imageViewForNonPlaying;
    private ImageView imageViewForPlaying;

    private FrameLayout frameLayoutForPreparing;
    private ImageView imageViewForPreparing;
    private ImageView imageViewForPreparingBackground;

    public PluginToMarkAsPlaying(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    // this is a wrapper of view.findViewWithTag()
    private View findViewWithTag(String tag) {
        return view.findViewWithTag(tag);
    }

    public void findViewsForDynamicMarks() {
        imageViewForNonPlaying = (ImageView) findViewWithTag("imageViewForNonPlaying");
        imageViewForPlaying = (ImageView) findViewWithTag("imageViewForPlaying");
        // The playing image reuses the non-playing image's background, so both states share the
        // same backdrop.
        imageViewForPlaying.setBackgroundDrawable(imageViewForNonPlaying.getBackground());

        frameLayoutForPreparing = (FrameLayout) findViewWithTag("frameLayoutForPreparing");
        imageViewForPreparing = (ImageView) findViewWithTag("imageViewForPreparing");

        imageViewForPreparingBackground = (ImageView) findViewWithTag("imageViewBackgroundForPreparing");
        // Only this view is optional; the other tagged views are used without a null check.
        if (imageViewForPreparingBackground != null) {
            //If custom image background for 'preparing state'
            imageViewForPreparingBackground.setBackgroundDrawable(imageViewForNonPlaying.getBackground());
        }
    }

    @Override
    public void markAsPlaying() {
        // Posting to the UI thread means the mark methods can be called from non-UI threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewsForDynamicMarks();

                frameLayoutForPreparing.setVisibility(OFF);
                imageViewForNonPlaying.setVisibility(OFF);
                imageViewForPlaying.setVisibility(ON);
                // The playing image's drawable is cast to AnimationDrawable and started only when
                // one is set.
                AnimationDrawable anim = (AnimationDrawable) imageViewForPlaying.getDrawable();
                if (anim != null) {
                    anim.start();
                }
            }
        });
    }

    @Override
    public void markAsPreparing() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewsForDynamicMarks();

                imageViewForNonPlaying.setVisibility(OFF);
                imageViewForPlaying.setVisibility(OFF);
                frameLayoutForPreparing.setVisibility(ON);

                // Spinning animation is loaded fresh and attached to the preparing image on each
                // call.
                Animation spinning = AnimationUtils.loadAnimation(view.getContext(), R.anim.spinning);
                imageViewForPreparing.setAnimation(spinning);
            }
        });
    }

    @Override
    public void markAsNonPlaying() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewsForDynamicMarks();

                imageViewForPlaying.setVisibility(OFF);
                frameLayoutForPreparing.setVisibility(OFF);
                imageViewForNonPlaying.setVisibility(ON);
            }
        });
    }

}
