/*
 * Decides whether banner bytes are a GIF and shows them in a MobImageView: animated for GIFs,
 * otherwise as a decoded and optionally rescaled bitmap. blur makes an ARGB_8888 copy of a bitmap
 * through RGB565toARGB888 and blurs it with RenderScript. The RenderScript context and blur script
 * are created on the first call and kept in static fields for every later call, while the
 * allocations are rebuilt for each bitmap. All calls share this static state.
 */
package com.caldaza.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.caldaza.ads.views.MobImageView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GifUtils {

    private static final float BLUR_RADIUS = 25f;

    /**
     * These are set together on the first blur and reused afterwards; configured guards their
     * creation.
     */
    private static RenderScript rs;
    private static ScriptIntrinsicBlur script;
    private static Bitmap tmp;
    private static int[] pixels;
    private static boolean configured;
    private static Allocation input;
    private static Allocation output;



    // check banner type = gif
    public static boolean isGif(byte[] body) {
        if (body != null) {
            ByteBuffer bb = ByteBuffer.wrap(body);
            ((Buffer) bb).rewind();
            bb.order(ByteOrder.LITTLE_ENDIAN);

            String header = "";
            // Reads the first six header bytes. If the array is shorter, the missing bytes become
            // 0 instead of failing, so an empty array has no "GIF" prefix and yields false.
            for (int i = 0; i < 6; i++) {
                int byteValue = 0;
                try {
                    byteValue = 0xFF & bb.get();
                } catch (Exception e) {
                    // do nothing
                }
                header += (char) byteValue;
            }
            // Only the three-character signature is checked, not the version characters that
            // follow it.
            if (header.startsWith("GIF")) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static Bitmap blur(Activity activity, Bitmap inputBitmap) {
        if (inputBitmap == null) {
            return null;
        }
        // The blur writes into this ARGB_8888 copy, so inputBitmap itself is left unchanged.
        Bitmap outputBitmap = RGB565toARGB888(activity, inputBitmap);

        if (!configured) {
            rs = RenderScript.create(activity);
            input = Allocation.createFromBitmap(rs, outputBitmap);
            output = Allocation.createTyped(rs, input.getType());
            // U8_4 matches the four bytes per pixel of ARGB_8888, and 25 is the largest radius
            // ScriptIntrinsicBlur accepts.
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(BLUR_RADIUS);
            configured = true;
        } else {
            // a new bitmap each call, maybe of another size: allocations of its own
            input = Allocation.createFromBitmap(rs, outputBitmap);
            output = Allocation.createTyped(rs, input.getType());
        }
        script.setInput(input);
        script.forEach(output);
        output.copyTo(outputBitmap);

        return outputBitmap;
    }

    private static Bitmap RGB565toARGB888(Activity activity, Bitmap img) {
        int numPixels = img.getWidth() * img.getHeight();
        // a bitmap of its own for each call, of this image's size
        tmp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        Log.i("TAG Blur", "width:" + img.getWidth() + ", heght:" + img.getHeight());
        // One int per pixel, so a 100 by 50 image needs 5000 entries; getPixels gives ARGB values
        // whatever the source config.
        pixels = new int[numPixels];

        //Get source pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Set RGB pixels.
        tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());
        return tmp;
    }

    public static float[] loadBytesToGifImage(Context ctx, byte[] bytesBanner, MobImageView imageView, boolean ajustSizeStaticImageToWindowSize) {
        float[] size = {0, 0};
        boolean isGif = GifUtils.isGif(bytesBanner);
        if (!isGif) {
            Bitmap bitmap = Utils.getBitmapfromBytes(bytesBanner);
            // size holds the width at index 0 and the height at index 1, as createScaledBitmap
            // reads them.
            size = Utils.getProperSizeForIntertitialImage(ctx, bitmap);

            if (ajustSizeStaticImageToWindowSize)
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true);

            if (imageView != null)
                imageView.setImageBitmap(bitmap);
        } else {
            // For a GIF, size stays {0, 0} and the view does the decoding and animation itself.
            if (imageView != null) {
                imageView.setBytes(bytesBanner);
                imageView.startAnimation();
            }
        }
        return size;
    }
}
