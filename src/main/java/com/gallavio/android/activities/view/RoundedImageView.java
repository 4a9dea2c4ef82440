/*
 * Draws the image through a rounded-rectangle clip that covers the whole view. The radius comes
 * from a layout attribute or from setRadius. A radius of 0 or less skips the clip, and the view
 * draws like a plain ImageView.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gallavio.androidsync.R;

/**
 * An image view whose corners are rounded with a radius, in pixels; a radius of 0 gives square
 * corners. In a layout the radius is set with the roundedRadius attribute.
 */
public class RoundedImageView extends ImageView {

    private float radius = 0;

    /**
     * The path and rectangle are kept and reused, so onDraw allocates nothing on each frame.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        try {
            // getDimension converts the attribute's unit to pixels, and the radius stays 0 when
            // the attribute is absent. The finally block recycles the TypedArray even if the read
            // throws.
            radius = a.getDimension(R.styleable.RoundedImageView_roundedRadius, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return the radius of the corners, in pixels
     */
    public float getRadius() {
        return radius;
    }

    /**
     * @param radius the radius of the corners, in pixels; 0 for square corners
     */
    public void setRadius(float radius) {
        this.radius = radius;
        // invalidate makes the new radius show on the next draw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The clip covers the full view, padding included, so the rounded corners are the view's
        // own corners and not those of the image's area.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Saving and restoring keep the clip to this view's drawing, so anything drawn on the
        // canvas afterwards is not clipped.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
