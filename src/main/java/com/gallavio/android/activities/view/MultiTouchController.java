/*
 * Keeps the state of one drag gesture. On the first finger it asks the canvas for an object and
 * records an anchor: the object's position from the canvas plus the fingers' centre, spread and
 * angle. Each later move is turned into a new position relative to that anchor and offered to the
 * canvas. Whenever the number of fingers changes, the anchor is taken again, so changes are always
 * measured against the current set of fingers. PointInfo reduces an event to at most two fingers,
 * and PositionAndScale carries positions both ways. The controller reuses one instance of each for
 * every event, so values read from them only hold until the next event.
 */
package com.gallavio.android.activities.view;

import android.view.MotionEvent;

/**
 * Turns touch events into moves of an object drawn on a canvas: one finger pans it, two fingers
 * pan, scale (by the change of their distance) and rotate (by the change of their angle) it
 * around the point between them. The canvas tells which object is under the first finger, where
 * the object is, and takes (or refuses) each new position.
 *
 * @param <T> the type of the objects that can be moved
 */
public class MultiTouchController<T> {

    /** Below this distance between two fingers (pixels) the scale is not changed. */
    private static final float MIN_MULTITOUCH_SEPARATION = 30.0f;

    /**
     * What the controller moves objects on.
     *
     * @param <T> the type of the objects
     */
    public interface MultiTouchObjectCanvas<T> {

        /**
         * @return the object under the touch, or null if none can be moved from there
         */
        public T getDraggableObjectAtPoint(PointInfo touchPoint);

        /**
         * Writes the object's current position into objPosAndScaleOut, with
         * PositionAndScale.set, saying which of scale, X/Y scale and angle may change.
         */
        public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /**
         * @return true if the object took the new position
         */
        public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale,
                PointInfo touchPoint);

        /**
         * The object is picked at the start of a gesture, and null is passed at its end.
         */
        public void selectObject(T obj, PointInfo touchPoint);
    }

    /**
     * The touch points of an event.
     */
    public static class PointInfo {
        /**
         * Never more than 2. Fingers beyond the second are ignored, so a third finger neither
         * pans, scales nor rotates.
         */
        private int numPoints;
        private final float[] xs = new float[2];
        private final float[] ys = new float[2];
        private int action;

        void set(MotionEvent event) {
            action = event.getActionMasked();
            numPoints = Math.min(2, event.getPointerCount());
            // A lifting finger does not count any more
            if (action == MotionEvent.ACTION_POINTER_UP && numPoints == 2) {
                // When one of two fingers lifts, the remaining finger is copied into slot 0. getX
                // and getY then give its position in this same event, so the anchor taken now
                // matches where the next one-finger moves come from. For example, if pointer 0
                // lifts, keep is 1.
                int up = event.getActionIndex();
                int keep = up == 0 ? 1 : 0;
                xs[0] = event.getX(keep);
                ys[0] = event.getY(keep);
                numPoints = 1;
            } else {
                // Slot 1 may keep an earlier finger's values, but every reader checks numPoints ==
                // 2 before using it.
                for (int i = 0; i < numPoints; i++) {
                    xs[i] = event.getX(i);
                    ys[i] = event.getY(i);
                }
            }
        }

        /** @return the number of fingers down (1 or 2) */
        public int getNumTouchPoints() {
            return numPoints;
        }

        /** @return true when two fingers are down */
        public boolean isMultiTouch() {
            return numPoints == 2;
        }

        /** @return the event's masked action */
        public int getAction() {
            return action;
        }

        /** @return X of the point between the fingers (of the finger, with one) */
        public float getX() {
            // For fingers at (100,200) and (300,400), getX gives 200 and getY gives 300.
            return numPoints == 2 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        /** @return Y of the point between the fingers (of the finger, with one) */
        public float getY() {
            return numPoints == 2 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        /** @return the horizontal distance between the fingers */
        public float getMultiTouchWidth() {
            return numPoints == 2 ? Math.abs(xs[1] - xs[0]) : 0;
        }

        /** @return the vertical distance between the fingers */
        public float getMultiTouchHeight() {
            return numPoints == 2 ? Math.abs(ys[1] - ys[0]) : 0;
        }

        /** @return the distance between the fingers */
        public float getMultiTouchDiameter() {
            // For the same two fingers, hypot(200, 200) is about 282.8.
            return numPoints == 2 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0;
        }

        /** @return the angle of the line from the first finger to the second, in radians */
        public float getMultiTouchAngle() {
            // atan2 gives a value in (-π, π]. Screen Y grows downward, so a positive angle turns
            // clockwise on screen. Fingers at (0,0) and (100,100) give π/4.
            return numPoints == 2 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0;
        }
    }

    /**
     * Where an object is: the offset of its centre, its scale (uniform, or per axis) and its
     * angle, and which of these may change.
     */
    public static class PositionAndScale {
        private float xOff;
        private float yOff;
        private float scale;
        private float scaleX;
        private float scaleY;
        private float angle;
        /**
         * The flags say which values the canvas lets change. When a flag is off, the getters
         * report the neutral value (1 for a scale, 0 for the angle), while move reads the raw
         * scale fields directly.
         */
        private boolean updateScale;
        private boolean updateScaleXY;
        private boolean updateAngle;

        /**
         * Sets every value at once.
         */
        public void set(float xOff, float yOff, boolean updateScale, float scale,
                boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            // A zero scale is stored as 1, so a zero sent by the canvas does not stay zero when
            // move multiplies it. For example, set(..., 0, ...) stores a scale of 1.
            this.scale = scale == 0.0f ? 1.0f : scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX == 0.0f ? 1.0f : scaleX;
            this.scaleY = scaleY == 0.0f ? 1.0f : scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        /** @return X of the object's centre */
        public float getXOff() {
            return xOff;
        }

        /** @return Y of the object's centre */
        public float getYOff() {
            return yOff;
        }

        /** @return the uniform scale */
        public float getScale() {
            return updateScale ? scale : 1.0f;
        }

        /** @return the horizontal scale */
        public float getScaleX() {
            return updateScaleXY ? scaleX : 1.0f;
        }

        /** @return the vertical scale */
        public float getScaleY() {
            return updateScaleXY ? scaleY : 1.0f;
        }

        /** @return the angle, in radians */
        public float getAngle() {
            return updateAngle ? angle : 0.0f;
        }
    }

    private final MultiTouchObjectCanvas<T> canvas;
    private final PointInfo current = new PointInfo();
    private final PositionAndScale start = new PositionAndScale();
    private final PositionAndScale next = new PositionAndScale();

    private T dragged;
    /**
     * These fields are the anchor: the finger count, centre, spread and angle at the last anchor.
     * Each move is measured against them, and start holds the object's position from the same
     * moment.
     */
    private int anchorPoints;
    private float anchorX;
    private float anchorY;
    /**
     * Diameter, width and height are floored at MIN_MULTITOUCH_SEPARATION, which also keeps them
     * nonzero as divisors in move. With one finger all three are 30.
     */
    private float anchorDiameter;
    private float anchorWidth;
    private float anchorHeight;
    private float anchorAngle;

    /**
     * @param canvas what the objects are moved on
     */
    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        this.canvas = canvas;
    }

    /**
     * Handles a touch event.
     *
     * @return true if an object is being moved by the gesture
     */
    public boolean onTouchEvent(MotionEvent event) {
        current.set(event);
        int action = current.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN always picks a new object and replaces any earlier drag. If nothing is
            // under the finger, every later event of the gesture takes the dragged == null branch
            // and returns false.
            dragged = canvas.getDraggableObjectAtPoint(current);
            if (dragged != null) {
                canvas.selectObject(dragged, current);
                anchor();
            }
        } else if (dragged == null) {
            return false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Up or cancel ends the gesture by passing null to selectObject. This last event still
            // returns true.
            canvas.selectObject(null, current);
            dragged = null;
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || current.getNumTouchPoints() != anchorPoints) {
            // The fingers changed: start again from where the object is, so it does not jump
            anchor();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only moves with the same finger count as the anchor reach this point, so move always
            // compares like sets of fingers. The count check above also re-anchors when a finger
            // change arrives without a pointer action.
            move();
        }
        return dragged != null;
    }

    private void anchor() {
        // start is read from the canvas at each anchor, not taken from the last move. A position
        // the canvas refused is therefore not built upon.
        canvas.getPositionAndScale(dragged, start);
        anchorPoints = current.getNumTouchPoints();
        anchorX = current.getX();
        anchorY = current.getY();
        // Two fingers 10 px apart give an anchor spread of 30. The scale then starts changing only
        // once they spread past 30.
        anchorDiameter = Math.max(MIN_MULTITOUCH_SEPARATION, current.getMultiTouchDiameter());
        anchorWidth = Math.max(MIN_MULTITOUCH_SEPARATION, current.getMultiTouchWidth());
        anchorHeight = Math.max(MIN_MULTITOUCH_SEPARATION, current.getMultiTouchHeight());
        anchorAngle = current.getMultiTouchAngle();
    }

    private void move() {
        float scaleFactor = 1.0f;
        float scaleFactorX = 1.0f;
        float scaleFactorY = 1.0f;
        // With one finger all factors stay 1 and the angle is the anchor's, so the object only
        // pans.
        float angle = start.getAngle();
        if (current.isMultiTouch()) {
            // With an anchor diameter of 100 and a current one of 150, scaleFactor is 1.5. If the
            // fingers pinch to 20, the floor makes it 30 / 100 = 0.3.
            scaleFactor = Math.max(MIN_MULTITOUCH_SEPARATION, current.getMultiTouchDiameter()) / anchorDiameter;
            scaleFactorX = Math.max(MIN_MULTITOUCH_SEPARATION, current.getMultiTouchWidth()) / anchorWidth;
            scaleFactorY = Math.max(MIN_MULTITOUCH_SEPARATION, current.getMultiTouchHeight()) / anchorHeight;
            // Rotation is relative: the object's angle at the anchor plus how far the line between
            // the fingers has turned since then.
            angle = start.getAngle() + (current.getMultiTouchAngle() - anchorAngle);
        }
        // The point of the object under the fingers stays under them
        float xFactor = start.updateScaleXY ? scaleFactorX : scaleFactor;
        float yFactor = start.updateScaleXY ? scaleFactorY : scaleFactor;
        // When the canvas allows neither kind of scaling, the offset from the fingers is not
        // scaled. The object keeps its distance to them and only pans, though it may still rotate.
        if (!start.updateScale && !start.updateScaleXY) {
            xFactor = 1.0f;
            yFactor = 1.0f;
        }
        // For an object centre at 200, an anchor at 150 and fingers now at 170 with xFactor 2,
        // xOff = 170 + (200 - 150) * 2 = 270.
        float xOff = current.getX() + (start.getXOff() - anchorX) * xFactor;
        float yOff = current.getY() + (start.getYOff() - anchorY) * yFactor;
        // The products are built from start's raw fields. Values whose flag is off are still
        // passed along, but the getters report them as neutral.
        next.set(xOff, yOff, start.updateScale, start.scale * scaleFactor,
                start.updateScaleXY, start.scaleX * scaleFactorX, start.scaleY * scaleFactorY,
                start.updateAngle, angle);
        // The return value is not used. Because start changes only at the next anchor, the
        // following move is again measured from the same anchor whether or not the canvas took
        // this position.
        canvas.setPositionAndScale(dragged, next, current);
    }
}
