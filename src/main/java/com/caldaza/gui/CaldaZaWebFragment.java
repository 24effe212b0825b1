/*
 * Creates its WebView in onCreateView with JavaScript and DOM storage on, JsBridge exposed under
 * JsBridge.NAME, and page, progress, scroll and size events forwarded to one optional
 * EventListener. Each load goes through loadUrl, which attaches headers built from
 * GameConfigManager, the SDK version and device info. Without loadLater the URL loads as soon as
 * the view is built; with it, urlToLoad holds the URL until loadUrlToLoadIfHave. File picking is
 * handed to CmdDashboard.pickImage.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.component.GameConfigManager;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.JsBridge;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One platform page in a WebView, loaded with the platform's headers and the page bridge
 * (JsBridge) added. A page made with loadLater waits for loadUrlToLoadIfHave().
 */
public class CaldaZaWebFragment extends Fragment {

    private static final String TAG = "CaldaZaWebFragment";

    /**
     * Each callback reads the listener field at event time, so the listener can be set before or
     * after the view exists.
     */
    public interface EventListener {
        void onPageStarted(WebView webView, String url, Bitmap favicon);

        void onScrollChanged(WebView webView, int l, int t, int oldl, int oldt);

        void onSizeChanged(WebView view, int w, int h, int oldw, int oldh);

        void onProgressChanged(WebView webView, int newProgress);

        void onPageFinished(WebView webView, String url);
    }

    private String url;
    /**
     * Non-null only while a deferred load is pending. onCreateView uses it to decide whether to
     * load right away.
     */
    private String urlToLoad;
    /**
     * Used only in loadUrl's log message.
     */
    private int parentId;
    /**
     * Kept so a tag set before onCreateView still reaches the WebView when it is built.
     */
    private String webViewTag;
    private WebView webView;
    private EventListener eventListener;

    public CaldaZaWebFragment() {
    }

    public CaldaZaWebFragment(String url, int parentId) {
        this(url, false, parentId);
    }

    public CaldaZaWebFragment(String url, boolean loadLater, int parentId) {
        this.url = url;
        this.parentId = parentId;
        if (loadLater) {
            urlToLoad = url;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An anonymous subclass is needed because scroll and size changes are exposed only as
        // protected overrides.
        webView = new WebView(getActivity()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (eventListener != null) {
                    eventListener.onScrollChanged(this, l, t, oldl, oldt);
                }
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (eventListener != null) {
                    eventListener.onSizeChanged(this, w, h, oldw, oldh);
                }
            }
        };
        webView.setTag(webViewTag);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge object is visible to every page this WebView loads, including pages reached
        // through links.
        webView.addJavascriptInterface(new JsBridge(getActivity()), JsBridge.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (eventListener != null) {
                    eventListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (eventListener != null) {
                    eventListener.onPageFinished(view, url);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (eventListener != null) {
                    eventListener.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                CmdDashboard.getInstance().pickImage(getActivity(), filePathCallback);
                return true;
            }
        });
        // When a load is deferred, the view is returned blank.
        if (urlToLoad == null) {
            loadUrl(url);
        }
        return webView;
    }

    private void loadUrl(String url) {
        try {
            // Exceptions from loading are printed and swallowed, so callers see no failure.
            Log.d(TAG, "load " + parentId + ": " + url);
            webView.loadUrl(url, getHeaders(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The headers the platform reads on its pages, as RestfulApi sends them. */
    public static Map<String, String> getHeaders(Activity context) {
        // The app key header is "" when none is known. The token header is added only for a
        // non-empty stored token, so logged-out pages get just the other four headers.
        Map<String, String> headers = new HashMap<>();
        headers.put("caldaza-appkey", GameConfigManager.getInstance().getAppKey(context));
        headers.put("caldaza-sdk-version", Utils.getSDKVersion(context));
        headers.put("caldaza-os", DeviceUtils.getOSInfo());
        headers.put("caldaza_lang", DeviceUtils.getLanguage());
        String token = GameConfigManager.getInstance().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            headers.put("caldaza-token", token);
        }
        return headers;
    }

    public void loadUrlToLoadIfHave() {
        if (urlToLoad == null) {
            return;
        }
        // urlToLoad is cleared before the view check. A call made before onCreateView therefore
        // leaves nothing pending, and onCreateView then loads url itself.
        String pending = urlToLoad;
        urlToLoad = null;
        if (webView != null) {
            loadUrl(pending);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setWebViewTag(String tag) {
        webViewTag = tag;
        // Also applied to an existing WebView; otherwise it is picked up when the view is built.
        if (webView != null) {
            webView.setTag(tag);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public boolean canGoBack() {
        // Like the scroll getters below, it is null-safe before the view exists: false, or an
        // offset of 0.
        return webView != null && webView.canGoBack();
    }

    public int getScrollX() {
        return webView == null ? 0 : webView.getScrollX();
    }

    public int getScrollY() {
        return webView == null ? 0 : webView.getScrollY();
    }
}
