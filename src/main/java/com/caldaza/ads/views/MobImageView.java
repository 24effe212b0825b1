/*
 * Image view, built on GifImageView, that turns touches into callbacks on an ImageViewListener.
 * Each event first reaches the touch listener set in init, which reports a hold or a release.
 * dispatchTouchEvent then passes the same event to a GestureDetector, which reports single taps as
 * onClick, long presses and scrolls. The hold callbacks check for a missing listener but the
 * gesture callbacks do not, so setViewListener has to be called before the view receives touches.
 */
package com.caldaza.ads.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Interactable ImageView
 */

public class MobImageView extends GifImageView implements GestureDetector.OnGestureListener {
    private final String TAG = getClass().getSimpleName();

    private ImageViewListener listener;
    private GestureDetector gestureScanner;

    public MobImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureDetector getGestureDetector() {
        return gestureScanner;
    }

    public void setViewListener(ImageViewListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {
        gestureScanner = new GestureDetector(getContext(), this);
        // Every event except ACTION_UP and ACTION_CANCEL counts as a hold, including move. Returning
        // true consumes the touch.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    if (listener != null) {
                        listener.onHold();
                    }
                } else {
                    if (listener != null) {
                        listener.onHoldRelease();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Calling super first lets the touch listener report a hold or release before the gesture
        // detector sees the event; the detector's own return value is ignored.
        boolean result = super.dispatchTouchEvent(ev);
        gestureScanner.onTouchEvent(ev);
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {

        listener.onLongPress(this);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        listener.onScroll();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        Log.d(TAG, "SINGLE tap detected!");
        listener.onClick(this);
        return true;
    }

    /**
     * Callbacks a host implements; onHold can fire many times during one touch, since each move
     * event also counts as a hold.
     */
    public interface ImageViewListener {
        public abstract void onClick(View view);

        public abstract void onLongPress(View view);

        public abstract void onScroll();

        public abstract void onHold();

        public abstract void onHoldRelease();
    }
}
