package com.caldaza.gui.dialog;

import android.app.Activity;

import com.caldaza.component.GameConfigManager;

/**
 * The web dialog CaldaZaSDK starts itself: a custom URL, or the popup link the after-login call
 * sent (MobPopup).
 */
public class CaldaZaDialogStartWebFragment extends CaldaZaDialogWebviewFragment {

    public CaldaZaDialogStartWebFragment(Activity activity, String type, String url) {
        super(activity, "", url);
    }

    /** The popup link; with hasBackButton the page can go back in its history. */
    public CaldaZaDialogStartWebFragment(Activity activity, boolean isPopupLink, boolean hasBackButton) {
        super(activity, "", isPopupLink ? GameConfigManager.getInstance().getMobPopup().getLink() : "");
        this.hasBackButton = hasBackButton;
    }
}
