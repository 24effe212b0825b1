/*
 * Builds a popup ad and a video ad that share one listener, fetches an ad description from the
 * server and routes it by type. The response's "data" string is decrypted and parsed by Gson into
 * MAdNew, and its type picks which static callback receives the setup. show then plays whichever
 * type the last response named. Both static callbacks must be set before a matching response
 * arrives.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.models.MAdVideo;
import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.EncryptionUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.utils.NetUtils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Ads implements VideoAds.OnLoadedVideo {
    /**
     * Static, so shared by every instance; a null callback for the arriving type throws inside
     * onResponse and is only logged.
     */
    public static CallbackPopupAds callbackPopupAds;
    public static CallbackVideoAds callbackVideoAds;

    private static final String TAG = "Ads";
    private PopupAd mIntertitialAd;
    private VideoAds videoAds;
    private Activity activity;
    private boolean isFlag = false;

    private MAdVideo video;
    /**
     * Empty until a response arrives, so show before then goes to the popup.
     */
    private String loadType = "";
    AdListener intertitialAdListener;
    public Ads(Activity activity, AdListener intertitialAdListener) {
        this.activity = activity;
        this.intertitialAdListener = intertitialAdListener;

        // initVideoAd registers this object with VideoAds before the video ad is created.
        initVideoAd();
        initPopupObject();
    }
    public void loadAd() {
        Log.i(TAG, "loadTypeAd");
        try {
            NetUtils.getAsyc(activity, Constants.URL_GET_ADS, mResultListener, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void show() {
        // Any type other than "VIDEO", including an empty or unknown one, shows the popup.
        if (loadType.equals("VIDEO")) {
            this.videoAds.show();
        } else {
            this.mIntertitialAd.show();
        }
    }

    @Override
    public void onVideoLoaded() {
        intertitialAdListener.onAdLoaded();
    }

    private PopupAd initPopupObject() {
        mIntertitialAd = new PopupAd(activity);
        mIntertitialAd.setAdListener(intertitialAdListener);

        return mIntertitialAd;
    }

    private void initVideoAd() {
        // setOnLoad is static, so the most recently constructed Ads receives onVideoLoaded.
        VideoAds.setOnLoad(this);
        videoAds = initVideoObject();
    }

    private VideoAds initVideoObject() {
        videoAds = new VideoAds(activity);
        videoAds.setAdListener(intertitialAdListener);
        return videoAds;
    }

    private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {

        private String jsonStr;

        // Network failures end here without reaching the listener.
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {

        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                if (response.body() != null) {
                    jsonStr = response.body().string();
                    JSONObject resObject = new JSONObject(jsonStr);
                    if (resObject.has("data")) {
                        // The string's UTF-8 bytes go to decryptionDataAES, and the result is
                        // trimmed before Gson parses it.
                        String decryptedData = EncryptionUtils.decryptionDataAES(resObject.getString("data").getBytes("UTF-8"));
                        MAdNew mAdNew = new GsonBuilder().create().fromJson(decryptedData.trim(), MAdNew.class);
                        loadType = mAdNew.getType();
                        // Types other than "VIDEO" and "POPUP" reach no callback, yet loadType
                        // still keeps them.
                        switch (loadType){
                            case "VIDEO":
                                callbackVideoAds.onSetupAds(mAdNew);
                                break;

                            case "POPUP":
                                callbackPopupAds.onSetupAds(mAdNew);
                                break;
                        }

                    }


                }
            } catch (Exception ex) {
                // JSON, decryption, parsing and callback errors all end in this log line.
                LogUtils.log(activity, TAG, "Exception:" + ex.toString());
            }
        }
    };
    public PopupAd getmIntertitialAd() {
        return mIntertitialAd;
    }
    public VideoAds getVideoAds() {
        return videoAds;
    }
}
