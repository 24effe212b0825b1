/*
 * Attaches a global-layout listener that runs the callback on the first layout pass and then
 * removes itself.
 */
package com.caldaza.ads.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a listener once, after the view's first layout pass.
 */
public class UpdateViewUtils {

    public interface ViewTreeListener {
        void done();
    }

    public static void updatWhenViewTreeLoaded(Activity activity, final View view, final ViewTreeListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself before calling the listener, so later layout passes never call it
                // again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A null activity means no check; a finishing activity skips the callback.
                if (activity == null || !activity.isFinishing()) {
                    listener.done();
                }
            }
        });
    }
}
