/*
 * A single main-looper Runnable reposts itself every interval while autoScroll is true and moves
 * one page forward each time. startAutoScroll and stopAutoScroll turn that loop on and off, and
 * touch handling calls them around a finger press.
 */
package com.caldaza.ads.helper.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that turns to the next page every interval, back to the first after the last. A
 * touch can pause it until the finger is lifted.
 */
public class AutoScrollViewPager extends ViewPager {
    public static final long DEFAULT_INTERVAL = 1500;
    /**
     * Milliseconds between page turns; read each time the task reposts, so a change takes effect
     * on the next turn.
     */
    private long interval = DEFAULT_INTERVAL;
    private boolean autoScroll = false;
    private boolean stopScrollWhenTouch = true;
    /**
     * Marks that the touch, not the caller, paused scrolling. Only then does lifting the finger
     * restart it.
     */
    private boolean stoppedByTouch = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (!autoScroll) {
                return;
            }
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                // Wraps around to the first page: with 3 pages, page 2 goes to 0. With 0 or 1
                // pages it skips the move but keeps rescheduling.
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removes any pending turn first, so repeated starts never run two chains at once.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            // Pauses only if scrolling was running when the finger went down, so a pager the
            // caller stopped stays stopped after the touch.
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending turn once the view leaves the window. autoScroll keeps its value, so
        // reattaching does not resume until startAutoScroll is called.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
