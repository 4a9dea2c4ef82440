/*
 * Shows a centred, localized text cell with its own background and passes each tap on to a
 * listener that can be replaced at any time. The click handler reads the listener field when the
 * tap happens, so setOnMoreListener also applies to later taps without registering a new handler.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.ui.view.SourceThumbnailsView.OnMoreListener;

/**
 * The last cell of a source bar in the all-contents overview: a "more" link that tells its
 * listener when tapped.
 */
public class LinkToMoreView extends TextView {

    private OnMoreListener listener;

    /**
     * @param context the context of the bar
     * @param listener told when the link is tapped
     */
    public LinkToMoreView(Context context, OnMoreListener listener) {
        super(context);
        this.listener = listener;
        setGravity(Gravity.CENTER);
        // The text is looked up once, at construction, under the "source_bar_more" key of the
        // application's localization. It is not updated if the language changes later.
        setText(AppInitializer.getInstance(context).getLocalization().getLanguage("source_bar_more"));
        setTextColor(getResources().getColor(R.color.darkGray1));
        setBackgroundResource(R.drawable.common_link_to_more_background);
        setClickable(true);
        // The handler does nothing while the listener is null, so a link built with a null
        // listener can be wired up later with setOnMoreListener.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (LinkToMoreView.this.listener != null) {
                    LinkToMoreView.this.listener.onMore();
                }
            }
        });
    }

    /**
     * @param listener told when the link is tapped, in place of the previous one
     */
    public void setOnMoreListener(OnMoreListener listener) {
        this.listener = listener;
    }
}
