package com.caldaza.gui.dialog;

import com.caldaza.model.MUrl;

import java.util.concurrent.ExecutionException;

/**
 * Web dialog with a back button that walks back the page history; a forced update has no close.
 */
public class CaldaZaHaveBackButtonFragment extends CaldaZaDialogWebviewFragment {

    public CaldaZaHaveBackButtonFragment(MUrl url) {
        super(null, "", url.getUrl());
        this.mUrl = url;
        this.hasBackButton = true;
    }

    public void loadUrlWithMobHeaders(MUrl url) throws InterruptedException, ExecutionException {
        loadUrl(url);
    }
}
