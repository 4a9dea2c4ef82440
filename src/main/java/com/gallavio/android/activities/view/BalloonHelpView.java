/*
 * Draws a help balloon: a rounded box with wrapped text and a triangular pointer whose tip is a
 * given point. show stores the point, text and position, then triggers a redraw. onDraw measures
 * and wraps the text, places the box by position, keeps it inside the view horizontally, and
 * paints the fill, the pointer, the border and finally the text. Sizes are given in dip and
 * converted to pixels on each draw.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.gallavio.android.AndroidUtils;

/**
 * An overlay that draws a help balloon: a rounded box with a text and a pointer whose tip is at a
 * given point of the view. The preferred position places the box around the point: 0 top center,
 * 1 bottom center, 2 top left, 3 top right, 4 bottom left, 5 bottom right ("top" puts the box
 * above the point, "left" extends it to the left of the point).
 */
public class BalloonHelpView extends View {

    /**
     * Sizes in dip, converted with AndroidUtils.dipToPx on every draw.
     */
    private static final int MARGIN_DIP = 8;
    private static final int PADDING_DIP = 10;
    private static final int POINTER_DIP = 12;
    private static final int CORNER_DIP = 8;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String text;
    private int pointX;
    private int pointY;
    private int position;

    public BalloonHelpView(Context context) {
        super(context);
        init();
    }

    public BalloonHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        boxPaint.setColor(Color.rgb(255, 255, 225));
        boxPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The width is in pixels, not dip, so the border looks thinner on dense screens.
        borderPaint.setStrokeWidth(2);
        textPaint.setColor(Color.BLACK);
    }

    /**
     * @param size the size of the text, in pixels
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /**
     * @param color the colour of the text
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Shows the balloon with its pointer at (x, y), in this view's coordinates.
     *
     * @param x the x of the pointer's tip
     * @param y the y of the pointer's tip
     * @param text the help text
     * @param position the preferred position of the box (0 to 5, see the class comment)
     */
    public void show(int x, int y, String text, int position) {
        this.pointX = x;
        this.pointY = y;
        this.text = text;
        this.position = position;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Hides the balloon.
     */
    public void hide() {
        // The text and point are kept, so the next show replaces them all at once.
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first show, or before layout has given the view a width.
        if (text == null || getWidth() == 0) {
            return;
        }
        Context c = getContext();
        int margin = AndroidUtils.dipToPx(MARGIN_DIP, c);
        int padding = AndroidUtils.dipToPx(PADDING_DIP, c);
        int pointer = AndroidUtils.dipToPx(POINTER_DIP, c);
        int corner = AndroidUtils.dipToPx(CORNER_DIP, c);

        // Text is wrapped at two thirds of the view width minus the padding. Example: width 600
        // and padding 20 give 360. The lower bound of 1 keeps StaticLayout from getting a width of
        // zero or less.
        int maxTextWidth = Math.max(1, getWidth() * 2 / 3 - 2 * padding);
        // Short text uses its own measured width; longer text wraps at the maximum.
        int textWidth = Math.min(maxTextWidth, (int) Math.ceil(textPaint.measureText(text)));
        StaticLayout layout = new StaticLayout(text, textPaint, Math.max(1, textWidth),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        int boxWidth = textWidth + 2 * padding;
        int boxHeight = layout.getHeight() + 2 * padding;

        // Positions 0, 2 and 3 put the box above the point. Every other value, including ones out
        // of range, puts it below.
        boolean above = position == 0 || position == 2 || position == 3;
        int left;
        if (position == 2 || position == 4) {
            // The box's right edge ends one pointer width right of the point. Example: pointX 300,
            // pointer 24 and boxWidth 200 give left 124 and right 324.
            left = pointX + pointer - boxWidth;
        } else if (position == 3 || position == 5) {
            left = pointX - pointer;
        } else {
            // Positions 0 and 1, and any value out of range, center the box on the point.
            left = pointX - boxWidth / 2;
        }
        // Keeps the box inside the side margins. Example: width 600, margin 16, boxWidth 200 and
        // left 450 give 384. A box too wide to fit ends up at the left margin. top is not clamped.
        left = Math.max(margin, Math.min(left, getWidth() - margin - boxWidth));
        int top = above ? pointY - pointer - boxHeight : pointY + pointer;

        RectF box = new RectF(left, top, left + boxWidth, top + boxHeight);
        Path path = new Path();
        path.addRoundRect(box, corner, corner, Path.Direction.CW);
        Path tip = new Path();
        // The pointer's base sits on the edge of the box that faces the point.
        int baseY = above ? top + boxHeight : top;
        tip.moveTo(pointX - pointer / 2f, baseY);
        tip.lineTo(pointX, pointY);
        tip.lineTo(pointX + pointer / 2f, baseY);
        tip.close();
        canvas.drawPath(path, boxPaint);
        canvas.drawPath(tip, boxPaint);
        // The border is stroked around the box only, after the pointer, so it runs across the
        // pointer's base.
        canvas.drawPath(path, borderPaint);

        canvas.save();
        // Moves the origin to the box's inner corner, since the StaticLayout draws from (0, 0).
        canvas.translate(left + padding, top + padding);
        layout.draw(canvas);
        canvas.restore();
    }
}
