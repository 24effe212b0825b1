/*
 * Base for ad types, holding the listener and a Status lifecycle that subclasses advance through
 * loadAd, show and close. It also gives a helper that puts downloaded image bytes into a
 * GifImageView.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.graphics.Bitmap;

import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.GifImageView;

abstract class AbstractAd {
    /**
     * Error codes and a 30000 ms timeout are kept for subclasses; this class reads none of them.
     */
    public static final int ERROR_CONNECTION = 100;
    public static final int ERROR_CORRUPTED = 101;
    public static final int ERROR_EMPTY = 102;

    public static final int ERROR_SERVER = 103;
    public static final long TIMEOUT = 30000L;
    protected AdListener adListener;
    /**
     * Starts at INIT; only subclasses move it on, and each is* check compares against one state.
     */
    protected Status adStatus = Status.INIT;


    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return this.adStatus == Status.LOADING;
    }

    public boolean isPartialLoaded() {
        return this.adStatus == Status.PARTIAL_LOADED;
    }

    public boolean isLoaded() {
        return this.adStatus == Status.LOADED;
    }

    protected boolean isInInitState() {
        return this.adStatus == Status.INIT;
    }

    public abstract void loadAd();

    protected abstract boolean isShowing();

    public abstract void show();

    protected abstract void close();

    void loadBytesToGifImageView(Activity activity, byte[] bytes, GifImageView view) {
        // Non-GIF bytes are decoded to a bitmap and scaled to the width (index 0) and height
        // (index 1) from Utils. The int casts truncate, so 320.7 becomes 320. GIF bytes are handed
        // to the view and animated as is.
        if (!GifUtils.isGif(bytes)) {
            Bitmap bitmap = Utils.getBitmapfromBytes(bytes);
            float[] size = Utils.getProperSizeForIntertitialImage(activity, bitmap);
            view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true));
        } else {
            view.setBytes(bytes);
            view.startAnimation();
        }
    }

    public enum Status {
        INIT, LOADING, PARTIAL_LOADED, LOADED, ERROR
    }
}
