/*
 * Launch activity that hosts the engine's player view and, in onCreate, starts several SDKs in a
 * fixed order. It forwards activity results, permission results, focus changes and Back to
 * CaldaZaSDK. It passes each incoming intent to handleDeepLink, both at launch and when the
 * activity is reused. While it lives, it keeps the latest battery level and scale in two static
 * fields for other code to read.
 */
package com.tencent.yunmeng;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.brimemex.ymvn.R;
import com.caldaza.CaldaZaSDK;
import com.caldaza.ads.AdsManager;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.unity3d.player.UnityPlayer;
import com.wm.shh.zx.PlatformHelper;
import com.wm.shh.zx.SDKService;

/**
 * The app's start: hosts the engine's player view and starts the platform helper, the CaldaZa
 * SDK, tracking, ads tracking and the local notification service.
 */
public class UnityPlayerActivity extends Activity {

    private static final String TAG = "UnityPlayerActivity";
    /** Battery level and scale from the last battery broadcast. */
    public static int current;
    public static int total;

    protected UnityPlayer mUnityPlayer;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as level 0 out of scale 100. A level of 45 at scale 100 means 45
            // percent.
            current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The player view is created and focused before any SDK starts, so the window content
        // exists when they attach.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        PlatformHelper.getInstance().init(this);
        // The same app key is given to both CaldaZaSDK.init and AdsManager.setApiKey.
        String appKey = getString(R.string.caldaza_app_key);
        CaldaZaSDK.getInstance().init(this, appKey);
        // Built after CaldaZaSDK.init; its constructor sets the SDK's listener and stores itself
        // as SDKService.instance.
        new SDKService(this);
        FunTrackingUtil.getInstance().init(getApplication());
        FunTrackingUtil.getInstance().startSession(getApplication());
        AdsManager.setApiKey(appKey);
        AdsManager.startTracking(this);
        startService(new Intent(this, NotificationService.class));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current value arrives as soon as
        // the receiver is registered.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Runs last, after CaldaZaSDK.init, so the SDK is set up before it receives the launch
        // intent.
        handleDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /** A deep link (from a link or a tapped push) goes to the SDK and to attribution. */
    private void handleDeepLink(Intent intent) {
        try {
            Uri data = intent == null ? null : intent.getData();
            if (data != null) {
                // Uses the same "deep_link" key the push service writes, so both sources end up in
                // one stored value.
                Preference.save(this, "deep_link", data.toString());
                AppsFlyerLib.getInstance().sendDeepLinkData(this);
            }
            // Called even when the intent has no data, so the SDK sees every intent.
            CaldaZaSDK.getInstance().setDeepLink(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Printed and ignored if unregistering fails, so super.onDestroy still runs.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CaldaZaSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CaldaZaSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity by default; the static
        // CaldaZaSDK.onBackPressed decides what happens.
        CaldaZaSDK.onBackPressed();
    }
}
