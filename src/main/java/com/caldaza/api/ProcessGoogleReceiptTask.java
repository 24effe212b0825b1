/*
 * Rebuilds the RestfulApi instance and enqueues the Google receipt request. The network result
 * reaches the caller's Retrofit callback, not this task.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Sends a Google Play purchase receipt to the platform, like ProcessPaypalReceiptTask does for PayPal.
 */
public class ProcessGoogleReceiptTask extends AsyncTask<Void, Void, Void> {
    private String receipt;
    private Callback<ResponseBody> callback;

    public ProcessGoogleReceiptTask(String receipt, Callback<ResponseBody> callback) {
        this.receipt = receipt;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Drops the cached client so a new instance is built just before the call.
            RestfulApi.removeInstance();
            Call<ResponseBody> call = RestfulApi.getInstance().processGooglePayment(receipt);
            // enqueue is asynchronous, so doInBackground returns right away. If an exception is
            // caught here, the callback is never called.
            call.enqueue(this.callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
