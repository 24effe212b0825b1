package com.caldaza.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * ImageView that shows a still bitmap, or animates GIF bytes given to setBytes (decoded and
 * animated by Glide's GIF decoder).
 */
public class GifImageView extends ImageView {
    private byte[] bytes;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void startAnimation() {
        if (bytes == null) {
            return;
        }
        try {
            Glide.with(getContext()).asGif().load(bytes).into(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
