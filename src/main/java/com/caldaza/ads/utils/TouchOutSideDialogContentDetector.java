/*
 * A gesture listener that dismisses the given dialog on any confirmed single tap it receives and
 * consumes the event; double taps don't dismiss.
 */
package com.caldaza.ads.utils;

import android.app.Dialog;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchOutSideDialogContentDetector extends GestureDetector.SimpleOnGestureListener {
    private Dialog dialog;
    public TouchOutSideDialogContentDetector(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        dialog.dismiss();
        return true;
    }
}
