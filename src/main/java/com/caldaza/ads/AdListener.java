package com.caldaza.ads;

/**
 * Told of an ad's load, open, close, errors and banner taps.
 */
public interface AdListener {
    void onAdLoaded();

    void onAdLoadedError(int errorCode, String errStr);

    void onAdOpened();

    void onAdClosed();

    void onClickBanners(int position);
}
