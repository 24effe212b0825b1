package com.caldaza.ads;

import com.caldaza.ads.models.MAdNew;

/**
 * Receives a popup ad model from Ads.
 */
public interface CallbackPopupAds {
    void loadDataAds();

    void loadDataErrorAds(String error);

    void onSetupAds(MAdNew model);
}
