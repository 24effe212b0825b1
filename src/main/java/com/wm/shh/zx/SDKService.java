/*
 * Built once by UnityPlayerActivity, it stores itself in the static instance field and registers
 * one listener with CaldaZaSDK. Each listener callback becomes a UnitySendMessage to the engine
 * object, with a JSON object of string pairs as the message. The public methods take the engine's
 * login, logout and permission-trace requests. Login and logout are moved to the UI thread, while
 * the trace calls run on the calling thread.
 */
package com.wm.shh.zx;

import android.app.Activity;
import android.util.Log;

import com.caldaza.CaldaZaListener;
import com.caldaza.CaldaZaSDK;
import com.caldaza.utils.FunTrackingUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Bridge from the engine's calls to the CaldaZa SDK. The SDK's results go back to the engine as
 * messages to the game object UNITY_OBJECT.
 */
public class SDKService {

    private static final String TAG = "SDKService";
    public static final String UNITY_OBJECT = "SDKService";
    /**
     * Holds the most recently constructed service.
     */
    public static SDKService instance;

    private Activity activity;

    public SDKService(Activity activity) {
        this.activity = activity;
        instance = this;
        // Setting this replaces any listener set on the SDK before.
        CaldaZaSDK.getInstance().setCaldaZaListener(new CaldaZaListener() {
            @Override
            public void onLoginSuccessful(String id, String accountId, String accessToken) {
                // The engine method is "OnLoginSuccess", with keys id, accountId and accessToken.
                send("OnLoginSuccess", "id", id, "accountId", accountId, "accessToken", accessToken);
            }

            @Override
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                // All eleven values are passed as strings, isSandbox included, under keys that
                // match the parameter names.
                send("OnPaySuccess", "userId", userId, "orderId", orderId, "orderProduct", orderProduct, "orderInfo", orderInfo,
                        "orderTime", orderTime, "platformPrice", platformPrice, "gamePrice", gamePrice, "state", state,
                        "gameRoleId", gameRoleId, "gameAreaId", gameAreaId, "isSandbox", isSandbox);
            }

            @Override
            public void onLoginFormClose() {
                // No pairs are given, so the message is "{}".
                send("OnLoginFormClose");
            }

            @Override
            public void onError(int errorCode, String message) {
                // The error code is sent as a string, so code 5 becomes "5".
                send("OnError", "code", String.valueOf(errorCode), "message", message);
            }

            @Override
            public void onLogoutSucessful(String userid) {
                send("OnLogoutSuccess", "id", userid);
            }
        });
    }

    public void LoginWithPwrdSDK() {
        Log.d(TAG, "LoginWithPwrdSDK");
        // true means login; LogoutWithPwrdSDK passes false.
        runOnUi(true);
    }

    public void LogoutWithPwrdSDK() {
        Log.d(TAG, "LogoutWithPwrdSDK");
        runOnUi(false);
    }

    public void OnTraceRequestPermissionStart() {
        // Forwarded unchanged on the calling thread; FunTrackingUtil's method names are used as
        // they stand.
        FunTrackingUtil.getInstance().startPermisison(activity);
    }

    public void OnTraceRequestPermissionFinish() {
        FunTrackingUtil.getInstance().endPermisison(activity);
    }

    /** The engine calls from its own thread; the SDK opens its screens on the UI thread. */
    private void runOnUi(final boolean login) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (login) {
                    CaldaZaSDK.getInstance().login();
                } else {
                    CaldaZaSDK.getInstance().logout();
                }
            }
        });
    }

    /** Sends the engine a message whose text is a JSON object of the given key/value pairs. */
    private void send(String method, String... pairs) {
        try {
            JSONObject json = new JSONObject();
            // Pairs are read two at a time, so a trailing key without a value is dropped.
            // send("OnError", "code", "5", "message", "x") gives {"code":"5","message":"x"}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // JSONObject.put with a null value removes the key, so a null field is left out of
                // the message rather than sent as null.
                json.put(pairs[i], pairs[i + 1]);
            }
            // The engine calls the method of that name on the game object "SDKService" and passes
            // the JSON text as its string argument.
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
