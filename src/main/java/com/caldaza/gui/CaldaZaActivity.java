/*
 * Hosts one CaldaZaWebFragment in a FrameLayout with a generated id, taking the URL from the
 * 'action' field of the extra's JSON. A receiver on the local broadcast action
 * com.caldaza.broadcast is registered in onCreate and removed in onDestroy. The static
 * shouldReload flag asks for a one-time reload on the next resume. Back walks the page history
 * first, then hands closing to CaldaZaSDK.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.CaldaZaSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one platform page (login or payment) full screen. KEY_DATA holds {'action':url} or
 * [{'action':url}]; the activity finishes on dashboard_close (sent after login and on close).
 */
public class CaldaZaActivity extends Activity {

    private static final String TAG = "CaldaZaActivity";
    public static final String KEY_DATA = "data";
    public static final String FORM = "form";
    /**
     * Static, so other code can set it without a reference to this activity. The first onResume
     * that reloads resets it to false.
     */
    public static boolean shouldReload = false;

    private CaldaZaWebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        // The fragment transaction needs a real container id, and a layout built in code has none
        // until one is generated.
        layout.setId(View.generateViewId());
        setContentView(layout);
        try {
            // A missing extra (trim on null), malformed JSON or a missing 'action' all land in the
            // catch, which finishes the activity. For an array, only the first element is used.
            String data = getIntent().getStringExtra(KEY_DATA).trim();
            JSONObject item = data.startsWith("[") ? new JSONArray(data).getJSONObject(0) : new JSONObject(data);
            String url = item.getString("action");
            Log.d(TAG, "form " + getIntent().getStringExtra(FORM) + ": " + url);
            webFragment = new CaldaZaWebFragment(url, 0);
            webFragment.setWebViewTag("0");
            getFragmentManager().beginTransaction().add(layout.getId(), webFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        // Registration runs even after the catch has finished the activity, so onDestroy's
        // unregister always has a matching registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.caldaza.broadcast"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared only when a page exists to reload; otherwise it stays set for a
        // later resume.
        if (shouldReload && webFragment != null && webFragment.getWebView() != null) {
            shouldReload = false;
            webFragment.getWebView().reload();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly. Logged-in users get
        // close(), and everyone else gets closeFormLogin().
        if (webFragment != null && webFragment.canGoBack()) {
            webFragment.getWebView().goBack();
        } else if (CaldaZaSDK.getInstance().isLoggedIn()) {
            CaldaZaSDK.getInstance().close();
        } else {
            CaldaZaSDK.getInstance().closeFormLogin();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dashboard_close".equals(intent.getStringExtra("category"))) {
                finish();
            }
        }
    };
}
