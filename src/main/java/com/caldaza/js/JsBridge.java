/*
 * Exposes methods to page JavaScript under the name in NAME. Each call is re-posted to the main
 * thread because WebView invokes these methods on a background thread. login stores the access
 * token and broadcasts a login event, payment turns the page's JSON result into a payment
 * broadcast, and close ends the session or only the login form. Dashboard commands and gift codes
 * go to CmdDashboard. The activity given at construction is the context for every broadcast and
 * command.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The object the platform pages call as window.caldaza: the login page hands over the access
 * token, the payment page its result, the dashboard pages their commands, and any page asks to close.
 */
public class JsBridge {

    private static final String TAG = "JsBridge";
    public static final String NAME = "caldaza";

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void login(final String accessToken) {
        Log.d(TAG, "login");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The token is stored before the login broadcast, so receivers can already read
                // it.
                GameConfigManager.getInstance().setAccessToken(activity, accessToken);
                send(new Intent("com.caldaza.broadcast").putExtra("category", "login"));
            }
        });
    }

    /** result: a JSON object with "status" and the order fields mGlobalMessageReceiver reads. */
    @JavascriptInterface
    public void payment(final String result) {
        Log.d(TAG, "payment: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.caldaza.broadcast").putExtra("category", "payment");
                try {
                    JSONObject json = new JSONObject(result);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Every value is copied as a string, and status is then replaced by a
                        // boolean that is false when the key is missing or not true. Example:
                        // {"status":true,"order_id":"A1"} gives order_id "A1" and status true.
                        intent.putExtra(key, json.getString(key));
                    }
                    intent.putExtra("status", json.optBoolean("status"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even when the result is not JSON, in which case it carries only the
                // category.
                send(intent);
            }
        });
    }

    @JavascriptInterface
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A logged-in user's close shuts the SDK view; otherwise only the login form
                // closes.
                if (CaldaZaSDK.getInstance().isLoggedIn()) {
                    CaldaZaSDK.getInstance().close();
                } else {
                    CaldaZaSDK.getInstance().closeFormLogin();
                }
            }
        });
    }

    /** Dashboard pages: mobOpenFanPage, mobOpenGroup, mobOpenBrowser, swipe_refresh, close_progress_bar, reload. */
    @JavascriptInterface
    public void send(final String category, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CmdDashboard.getInstance().send(activity, category, data);
            }
        });
    }

    @JavascriptInterface
    public void giftCode(final String code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CmdDashboard.getInstance().setGiftCode(code);
            }
        });
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
