/*
 * Shares three static fields between download and playback. fetchFramesImage clears the frames,
 * downloads every frame URL one at a time on a new thread, and then posts the bitmaps and
 * per-frame duration to the main thread. playGif builds a looping animation from the current
 * frames; if none are loaded yet it sets playPending, and the main-thread callback of a download
 * plays the gif when it finishes.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caldaza.CaldaZaHelper;
import com.caldaza.model.giftimage.GifData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the frames a gif_data push names and plays them on the floating button.
 */
public class GifHelper {
    private static final String TAG = "GifHelper";
    private static ArrayList<Bitmap> frames = new ArrayList<>();
    private static int duration = 100;
    private static boolean playPending = false;

    public static void fetchFramesImage(final Activity activity, final GifData gifData) {
        if (gifData == null) {
            return;
        }
        // Cleared right away, so a playGif call during the download marks the play as pending
        // instead of showing the old frames.
        frames = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Bitmap> loaded = new ArrayList<>();
                for (String url : gifData.getFrames()) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        InputStream in = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // Frames that fail or do not decode are skipped, so the animation may have
                        // fewer frames than the list of URLs.
                        if (bitmap != null) {
                            loaded.add(bitmap);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "frame " + url + ": " + e.getMessage());
                    }
                }
                // The fields are replaced on the main thread, where the drawable is also built and
                // started.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "frames loaded: " + loaded.size());
                        frames = loaded;
                        duration = gifData.getDuration();
                        // If every frame failed, loaded is empty, and this playGif call only sets
                        // playPending again.
                        if (playPending) {
                            playGif(activity);
                        }
                    }
                });
            }
        }).start();
    }

    public static void playGif(Activity activity) {
        if (frames.isEmpty()) {
            // played once the frames are in
            playPending = true;
            return;
        }
        playPending = false;
        // Each frame shows for duration ms, so 10 frames at 100 ms make a 1-second loop that
        // repeats.
        AnimationDrawable animation = new AnimationDrawable();
        for (Bitmap frame : frames) {
            animation.addFrame(new BitmapDrawable(activity.getResources(), frame), duration);
        }
        animation.setOneShot(false);
        // The animation starts only when CaldaZaHelper.setImage reports true.
        if (CaldaZaHelper.setImage(animation)) {
            animation.start();
        }
    }
}
