/*
 * Base for full-screen ad dialogs. It keeps the host Activity and the ad model for subclasses, and
 * on create it removes the title and makes the window background transparent so the subclass
 * layout draws over the screen.
 */
package com.caldaza.ads.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.caldaza.ads.models.MAdNew;

public abstract class BaseDialog extends Dialog {

    protected Activity activity;
    protected MAdNew model;

    public Activity getActivity() {
        return activity;
    }

    public BaseDialog(Activity context, MAdNew model) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = context;
        this.model = model;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so subclasses have to call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void show() {
        super.show();
    }
}
