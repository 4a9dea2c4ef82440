/*
 * A ViewPager for source holders whose paging can be turned off, and which also stops paging while
 * the adapter reports a zoomed image, sending the touch events to the adapter instead. The
 * constructor uses reflection to swap the pager's private mScroller for a scroller that always
 * runs for a fixed time. Each touch handler casts getAdapter() to
 * SourceHolderFragmentStatePagerAdapter, so an adapter of that type must be set before touches
 * arrive. Exceptions thrown by the superclass touch handling are logged, and the handler still
 * returns a result.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.gallavio.android.activities.AndroidOpenItemScreen.SourceHolderFragmentStatePagerAdapter;
import com.gallavio.util.Log;

import java.lang.reflect.Field;

public class SourceHolderViewPager extends ViewPager {

    private static final String TAG_LOG = SourceHolderViewPager.class.getSimpleName();
    /**
     * Changed only through setScrollable; false blocks paging in canScroll and both touch
     * handlers.
     */
    private boolean isScrollable = true;

    public SourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        //override the scroller with our scroller to allow set animation
        //duration
        Field scrollerField;
        try {
            // Relies on the support library's private field name; if the lookup or set fails, the
            // error is logged and the default scroller stays.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            SourceHolderViewPagerScroller scroller =
                    new SourceHolderViewPagerScroller(getContext());
            // Scroller durations are in milliseconds, so every page change animates in 175 ms.
            scroller.setScrollDuration(175);
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException e) {
            Log.error(TAG_LOG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.error(TAG_LOG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.error(TAG_LOG, e.getMessage());
        }
    }


    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The ternary binds looser than ||, so this reads (!isScrollable || zoomed) ? false :
        // super.canScroll(...).
        return !isScrollable
                || ((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed()? false:
                super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;
        // While zoomed, the event goes to the adapter and the method returns true, so the pager
        // consumes it without paging.
        if (((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed()) {
            ((SourceHolderFragmentStatePagerAdapter) getAdapter()).interceptTouch(ev);
       } else if (isScrollable && !((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed()) {
            // A null event is skipped, and result stays true.
            if (ev != null) {
                try {
                    result = super.onTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                    Log.error(TAG_LOG, "Illegal argument: " + e.getMessage());
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.error(TAG_LOG, "Out of bounds: " + e.getMessage());
                } catch (Exception e) {
                    Log.error(TAG_LOG, "This exception should not happen: " + e.getMessage());
                }
            }
        }
        // When paging is off and nothing is zoomed, no branch runs, and true still consumes the
        // event.
        return result;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        // Returning true intercepts the children's events whenever paging is off or an image is
        // zoomed, so they reach onTouchEvent above.
        if (!isScrollable || ((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed()) {
            return result;
        } else {
            if (ev != null) {
                try {
                    result = super.onInterceptTouchEvent(ev);
                } catch (Exception e) {//This code can activate the ArrayIndexOutOfBounds
                    Log.error(TAG_LOG, "This exception should not happen: " + e.getMessage());
                }
            }
        }
        return result;
    }

    public boolean isScrollable() {
        return isScrollable;
    }

    public void setScrollable(boolean isScrollable) {
        this.isScrollable = isScrollable;
    }

    private static class SourceHolderViewPagerScroller extends Scroller {
        /**
         * Default used only until the pager's constructor sets its own duration.
         */
        private int mScrollDuration = 250;

        public SourceHolderViewPagerScroller(Context context) {
            super(context);
        }

        public SourceHolderViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Both overloads use mScrollDuration, and the five-argument one ignores the duration
            // passed to it, so every scroll uses the same configured duration.
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        public int getScrollDuration() {
            return mScrollDuration;
        }

        public void setScrollDuration(int scrollDuration) {
            mScrollDuration = scrollDuration;
        }
    }
}
