/*
 * Prepares a video ad with an ExoPlayer and shows it in a full-screen VideoDialog. The constructor
 * registers the object as Ads.callbackVideoAds, the route by which loadDataAds, loadDataErrorAds
 * and onSetupAds reach it. onSetupAds stores the model, builds a player for its 240p URL and marks
 * the ad LOADED when the player reports STATE_READY, also calling the static onLoadedVideo
 * callback. show, when loaded and not already showing, opens a non-cancelable dialog with the
 * model and then hands the player to the static playVideo callback; if that callback is unset, the
 * resulting exception is reported by show as ERROR_SERVER.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.caldaza.ads.dialogs.VideoDialog;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.utils.Connectivity;

public class VideoAds extends AbstractAd implements CallbackVideoAds {
    private static final String TAG = VideoAds.class.getSimpleName();
    private Dialog dialog;
    /**
     * Model of the latest setup, given to the dialog in doShow.
     */
    private MAdNew mAd;
    private DefaultTrackSelector trackSelector;
    /**
     * Player of the latest setup; it stays alive after showing and is released on a later setup
     * when no dialog is showing.
     */
    private SimpleExoPlayer player;
    private Activity activity;

    public VideoAds(Activity activity) {
        this.activity = activity;
        Ads.callbackVideoAds = this;
    }

    @Override
    public void loadAd() {
    }

    @Override
    public void show() {
        try {
            Log.d(TAG, "show ads");
            if (!Connectivity.isNetworkAvailable(activity)) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "please check your network!");
                }
                return;
            }
            // The model is not checked here; if the ad is not loaded or already showing, show
            // returns with no callback.
            if (isLoaded() && !isShowing()) {
                doShow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
            }
        }
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    protected void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The dialog gets the model before it is shown and cannot be cancelled with the back key, so
     * it closes through its own code or close(); the player is handed to playVideo only after
     * show().
     */
    private void doShow() {
        dialog = new VideoDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ((VideoDialog) dialog).setData(mAd);
        dialog.setCancelable(false);
        if (dialog == null) {
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_CORRUPTED, "Ad load failed!");
            }
            return;
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (adListener != null) adListener.onAdOpened();
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adListener != null) adListener.onAdClosed();
            }
        });
        dialog.show();
        playVideo.callback(player);
    }

    @Override
    public void loadDataAds() {
        Log.i(TAG, "loadAd");
        // A fast connection is required here, not just any network; otherwise the status becomes
        // ERROR.
        if (Connectivity.isConnectedFast(activity)) {
            try {
                adStatus = Status.LOADING;
            } catch (Exception e) {
                e.printStackTrace();
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                }
            }
        } else {
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
            }
        }
    }

    @Override
    public void loadDataErrorAds(String error) {
        adStatus = Status.ERROR;
        if (adListener != null) {
            adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
        }
    }

    @Override
    public void onSetupAds(MAdNew mAd) {
        try {
            this.mAd = mAd;

            // A new track selector with default parameters is built for each setup.
            trackSelector = new DefaultTrackSelector();
            DefaultTrackSelector.Parameters trackSelectorParameters = trackSelector.buildUponParameters().build();
            trackSelector.setParameters(trackSelectorParameters);
            // The player of an earlier setup is released, unless its dialog is playing it.
            if (player != null && !isShowing()) {
                player.release();
            }
            // adStatus is not changed by setup, so it keeps its previous value until the new
            // player reaches STATE_READY.
            player = ExoPlayerFactory.newSimpleInstance(activity, trackSelector);

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, Util.getUserAgent(activity, "ADS"));
            // Only the 240p rendition of the video is used.
            String videoUrl = this.mAd.getVideo().get240p();
            ExtractorMediaSource source = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(videoUrl));
            player.prepare(source);
            // STATE_READY can be reported again after buffering, and each time sets LOADED, calls
            // onLoadedVideo and shows the "Loaded" toast.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        // Ready to play: the video counts as loaded.
                        adStatus = Status.LOADED;
                        onLoadedVideo.onVideoLoaded();
                        Toast.makeText(activity, "Loaded", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
        } catch (Exception e) {
            // Exceptions, such as a null video or URL, are reported as ERROR_CONNECTION with the
            // exception's message.
            e.printStackTrace();
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_CONNECTION, e.getMessage());
            }
        }
    }
    /**
     * Static and shared by all instances, so the last callback set is the one called.
     */
    static OnLoadedVideo onLoadedVideo;
    public static void setOnLoad(OnLoadedVideo callback) {
        onLoadedVideo = callback;
    }

    public interface OnLoadedVideo {
        void onVideoLoaded();
    }

    /**
     * Static like onLoadedVideo; doShow calls it with the current player.
     */
    static PlayVideo playVideo;
    public static void setCallback(PlayVideo callback) {
        playVideo = callback;
    }

    public interface PlayVideo {
        void callback(Player player);
    }
}
