/*
 * A DialogFragment that inflates dialog_webview and, in onViewCreated, adds a CaldaZaWebFragment
 * for mUrl to layout_web_content through the child fragment manager. When mUrl.isForceUpdate() is
 * true, the dialog cannot be cancelled and the close button is hidden. hasBackButton, set by
 * subclasses in their constructors, shows a back button that walks the WebView history. loadUrl
 * swaps the page inside the open dialog, and dismissal is passed on to an optional external
 * listener.
 */
package com.caldaza.gui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.model.MUrl;

/**
 * Full-screen dialog showing one platform page (a CaldaZaWebFragment) with a close button.
 */
public class CaldaZaDialogWebviewFragment extends DialogFragment {

    private static final String TAG = "CaldaZaDialogWebview";

    protected String title;
    protected MUrl mUrl;
    protected boolean hasBackButton;
    private CaldaZaWebFragment webFragment;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public CaldaZaDialogWebviewFragment(Activity activity, String title, String url) {
        this.title = title;
        this.mUrl = new MUrl(url, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle must run before the dialog is created, so it comes before super.onCreate. The
        // translucent no-title theme lets the layout fill the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        // Under a forced update, back and outside taps cannot dismiss the dialog.
        setCancelable(!mUrl.isForceUpdate());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webview, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        View btnClose = view.findViewById(R.id.btn_close);
        btnClose.setVisibility(mUrl.isForceUpdate() ? View.GONE : View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View btnBack = view.findViewById(R.id.btn_back);
        btnBack.setVisibility(hasBackButton ? View.VISIBLE : View.GONE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first page, back closes the dialog, except under a forced update, where
                // it does nothing.
                if (webFragment.canGoBack()) {
                    webFragment.getWebView().goBack();
                } else if (!mUrl.isForceUpdate()) {
                    dismiss();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "url: " + mUrl.getUrl());
        // A fresh web fragment each time the view is created. Parent id 0 appears only in its log.
        webFragment = new CaldaZaWebFragment(mUrl.getUrl(), 0);
        getChildFragmentManager().beginTransaction().add(R.id.layout_web_content, webFragment).commit();
    }

    /** Loads another page in the open dialog, with the platform's headers. */
    protected void loadUrl(MUrl url) {
        // mUrl is updated even when no WebView exists yet, so a view created later starts on this
        // URL.
        mUrl = url;
        if (webFragment != null && webFragment.getWebView() != null) {
            webFragment.getWebView().loadUrl(url.getUrl(), CaldaZaWebFragment.getHeaders(getActivity()));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog finishes its own dismissal before the external listener runs.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }
}
