package com.caldaza.ads;

import com.caldaza.ads.models.MAdNew;

/**
 * Receives a video ad model from Ads.
 */
public interface CallbackVideoAds {
    void loadDataAds();

    void loadDataErrorAds(String error);

    void onSetupAds(MAdNew model);
}
