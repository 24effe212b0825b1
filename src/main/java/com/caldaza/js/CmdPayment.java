/*
 * Runs an in-app purchase for one MItemPayment and turns its outcome into a payment broadcast for
 * the game. purchase starts the billing activity inside this app with the product id, and with the
 * user id as payload. The host activity passes the result to handleResult, which sends the signed
 * purchase data to the platform through ProcessGoogleReceiptTask. It broadcasts success only when
 * the platform answers with a true or 1 status. Launch, billing, purchase JSON and receipt call
 * failures each end in sendFailure, which broadcasts status false with a message.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.CaldaZaSDK;
import com.caldaza.api.ProcessGoogleReceiptTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.MItemPayment;
import com.caldaza.utils.iab.IabResult;

import org.json.JSONObject;

import java.util.Iterator;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Native payment: starts a Google Play purchase (request code 10001) and reports its result to the
 * game through the payment broadcast, after the platform accepts the receipt.
 */
public class CmdPayment {
    private static final String TAG = "CmdPayment";
    private static CmdPayment INSTANCE;

    /**
     * handleResult reads whatever result it is given without looking at the request code, so only
     * results with this code should be passed to it.
     */
    public static final int RC_REQUEST = 10001;
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static CmdPayment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdPayment();
        }
        return INSTANCE;
    }

    public void purchase(Activity activity, MItemPayment item) {
        try {
            Log.d(TAG, "purchase: " + item.getProductId());
            Intent intent = new Intent(ACTION_PURCHASE);
            intent.setPackage(activity.getPackageName());
            intent.putExtra(ITEM_ID, item.getProductId());
            // The payload comes back in the purchase JSON as developerPayload and is sent on as
            // user_id.
            intent.putExtra(DEVELOPER_PAYLOAD, GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
            activity.startActivityForResult(intent, RC_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(activity, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Unable to start the purchase"));
        }
    }

    public void handleResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // A missing intent or a missing response code counts as an error.
        int response = data == null ? IabResult.BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, IabResult.BILLING_RESPONSE_RESULT_ERROR);
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        Log.d(TAG, "handleResult: " + resultCode + ", response " + response);
        if (resultCode != Activity.RESULT_OK || response != IabResult.BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // An OK billing code with a bad result code or no purchase data is reported as an
            // error, never as OK. A user cancel keeps its own code, so RESULT_CANCELED with
            // USER_CANCELED gives "Purchase cancelled".
            sendFailure(activity, new IabResult(response == IabResult.BILLING_RESPONSE_RESULT_OK ? IabResult.BILLING_RESPONSE_RESULT_ERROR : response,
                    response == IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED ? "Purchase cancelled" : "Purchase failed"));
            return;
        }
        try {
            // Parsed only to read the order fields later; the receipt carries the unchanged string
            // next to its signature.
            final JSONObject purchase = new JSONObject(purchaseData);
            JSONObject receipt = new JSONObject();
            receipt.put("data", purchaseData);
            receipt.put("signature", data.getStringExtra(INAPP_DATA_SIGNATURE));
            new ProcessGoogleReceiptTask(receipt.toString(), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // Accepts a status of true or 1. For {"status":1}, optBoolean is false but
                        // optInt is 1, so the receipt passes; {"status":0} or a missing status is
                        // refused with the server's message.
                        if (!json.optBoolean("status") && json.optInt("status") != 1) {
                            sendFailure(activity, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, json.optString("message", "Receipt refused")));
                            return;
                        }
                        // the order as the store gave it, with what the server answers on top
                        Intent intent = new Intent("com.caldaza.broadcast").putExtra("category", "payment");
                        intent.putExtra("user_id", purchase.optString("developerPayload"));
                        intent.putExtra("order_id", purchase.optString("orderId"));
                        intent.putExtra("order_product", purchase.optString("productId"));
                        intent.putExtra("order_time", purchase.optString("purchaseTime"));
                        // Server keys are copied after the order fields, so a server key such as
                        // order_id replaces the store's value; every value goes in as a string.
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            intent.putExtra(key, json.getString(key));
                        }
                        // Set last and as a boolean, replacing any status string copied from the
                        // server answer.
                        intent.putExtra("status", true);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An empty body, non-JSON text and JSON errors all end here.
                        sendFailure(activity, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Receipt refused"));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    sendFailure(activity, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Unable to send the receipt"));
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(activity, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Invalid purchase data"));
        }
    }

    private void sendFailure(Activity activity, IabResult result) {
        Log.d(TAG, "payment failed: " + result);
        Intent intent = new Intent("com.caldaza.broadcast").putExtra("category", "payment");
        intent.putExtra("status", false).putExtra("message", result.getMessage());
        // Falls back to the application context when no activity is given.
        LocalBroadcastManager.getInstance(activity != null ? activity : CaldaZaSDK.getApplicationContext()).sendBroadcast(intent);
    }
}
