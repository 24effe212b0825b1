/*
 * Shows an image popup ad in a dialog once every image of its model has been downloaded. The
 * constructor registers the object as Ads.callbackPopupAds, which is how loadDataAds,
 * loadDataErrorAds and onSetupAds reach it. onSetupAds stores the model and starts one Glide byte
 * download per image, storing each result on its image and moving adStatus from LOADING through
 * PARTIAL_LOADED to LOADED, or to ERROR on any failure. show builds a Type_1_3_Dialog from that
 * model only when the ad is loaded and no dialog is on screen, and the dialog's show and dismiss
 * events reach adListener as opened and closed.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.utils.Connectivity;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.GifImageView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopupAd extends AbstractAd implements CallbackPopupAds {
    private static final String TAG = PopupAd.class.getSimpleName();
    /**
     * Dialog of the latest show; isShowing and close read it, and doShow replaces it each time.
     */
    private Dialog dialog;
    private Activity activity;
    /**
     * Images of the current model whose bytes have arrived; onSetupAds resets it.
     */
    private int countLoadedBanners;
    /**
     * Model of the current setup; show reports an error while it is null, and the Glide callbacks
     * compare against it to drop results of an earlier model.
     */
    private MAdNew model;
    /**
     * onFailure sets ERROR and passes the throwable's message to the listener as ERROR_CORRUPTED.
     */
    private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {
        private String jsonStr;

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_CORRUPTED, t.getMessage());
            }
        }
    };
    /**
     * The static Ads field holds one receiver, so a later PopupAd replaces this one; the activity
     * is also passed to DeviceUtils.saveMarResolution.
     */
    public PopupAd(Activity activity) {
        this.activity = activity;
        Ads.callbackPopupAds = this;
        DeviceUtils.saveMarResolution(activity);
    }

    @Override
    public void loadAd() {
    }

    @Override
    public void show() {
        // Checks run in order: network, then model, then loaded state; any exception on the way,
        // including from dialog creation, is reported as ERROR_SERVER.
        try {
            if (!Connectivity.isNetworkAvailable(activity)) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "please check your network!");
                }
                return;
            }
            if (model == null) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, "Double loaded , again!!");
                }
                return;
            }
            // While still loading, or with a dialog already on screen, show returns with no
            // callback.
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
    protected boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    protected void close() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * A new dialog is built on each call, so a show after dismissal makes a fresh one from the
     * same model; listeners are set before show() so onAdOpened fires for this showing.
     */
    private void doShow() {
        dialog = new Type_1_3_Dialog(activity, model, adListener);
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
    }

    @Override
    void loadBytesToGifImageView(Activity activity, byte[] bytes, GifImageView view) {
        if (!GifUtils.isGif(bytes)) {
            Bitmap bitmap = Utils.getBitmapfromBytes(bytes);
            float[] sizes = Utils.getProperSizeForIntertitialImage(activity, bitmap);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) sizes[0], (int) sizes[1], true);
            view.setImageBitmap(scaledBitmap);
        } else {
            view.setBytes(bytes);
            view.startAnimation();
        }
    }

    @Override
    public void loadDataAds() {
        Log.i(TAG, "loadAd");
        // A call made while a load is already running changes nothing.
        if (isLoading()) {
            return;
        }
        // Nothing is fetched here; only the status becomes LOADING, and the model itself is handed
        // in through onSetupAds.
        if (Connectivity.isNetworkAvailable(activity)) {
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
            adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error: " + error);
        }
    }

    @Override
    public void onSetupAds(final MAdNew model) {
        try {

            this.model = model;
            // The counter and the status restart for each new model. With 3 images, the first
            // arrival sets PARTIAL_LOADED, and the third sets LOADED and calls onAdLoaded.
            countLoadedBanners = 0;
            adStatus = Status.LOADING;
            // An empty image list starts no download, so the status stays LOADING and onAdLoaded
            // is never called; the ERROR check stops further requests once an earlier callback has
            // failed.
            for (int i = 0; i < this.model.getImage().size(); i++) {
                if (adStatus == Status.ERROR) {
                    return;
                }
                // Each callback captures its own adItem, so bytes land on the image they were
                // requested for.
                MAdNew.Image adItem = this.model.getImage().get(i);
                String url = adItem.getImgSource();
                Glide
                        .with(activity)
                        .as(byte[].class)
                        .load(url)
                        .into(new SimpleTarget<byte[]>() {
                            @Override
                            public void onResourceReady(@NonNull byte[] bytes, @Nullable Transition<? super byte[]> transition) {
                                // An image of an earlier model, or one after a failure, changes nothing.
                                if (model != PopupAd.this.model || adStatus == Status.ERROR) {
                                    return;
                                }
                                // Null bytes and zero-length bytes are both treated as a failed
                                // download.
                                if (bytes == null) {
                                    adStatus = Status.ERROR;
                                    if (adListener != null) {
                                        adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                    }
                                    return;
                                }

                                int size = bytes.length;
                                if (size <= 0) {
                                    adStatus = Status.ERROR;
                                    if (adListener != null) {
                                        adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                    }
                                    return;
                                }

                                // The bytes are kept on the image object inside the model that
                                // doShow later passes to the dialog.
                                adItem.setBannerData(bytes);

                                countLoadedBanners++;
                                if (countLoadedBanners == PopupAd.this.model.getImage().size()) {
                                    adStatus = Status.LOADED;
                                    if (adListener != null) {
                                        adListener.onAdLoaded();
                                    }
                                } else if (countLoadedBanners >= 1) {
                                    adStatus = Status.PARTIAL_LOADED;
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // Only the model is checked here, not the status, so several
                                // failing images of one model each send an error to the listener.
                                if (model != PopupAd.this.model) {
                                    return;
                                }
                                adStatus = Status.ERROR;
                                if (adListener != null) {
                                    adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                }
                            }



                        });
            }
        } catch (Exception e) {
            // Exceptions such as a null model or image list are reported as ERROR_CORRUPTED with
            // the exception's message.
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_CORRUPTED, e.getMessage());
            }
        }
    }
}
