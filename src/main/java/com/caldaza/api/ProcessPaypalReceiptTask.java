/*
 * Submits a PayPal transaction receipt together with the current character's area and role ids.
 * The request is queued on a main API client, and its outcome is left entirely to a
 * caller-supplied Retrofit callback.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class ProcessPaypalReceiptTask extends AsyncTask<Void, Void, Void> {
    private String receipt;
    private Callback<ResponseBody> callback;

    public ProcessPaypalReceiptTask(String receipt) {
        this.receipt = receipt;
    }

    public ProcessPaypalReceiptTask(String receipt, Callback<ResponseBody> callback) {
        this.receipt = receipt;
        this.callback = callback;
    }

    /**
     * Needed with the one-argument constructor; enqueue reads the field when the task runs, so it
     * must be set before execute.
     */
    public void setCallback(Callback<ResponseBody> callback) {
        this.callback = callback;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Character info is read when the task runs, so ids set after construction are the
            // ones sent.
            String areaId = GameConfigManager.getInstance().getCharacterInfo().getAreaId();
            String roleId = GameConfigManager.getInstance().getCharacterInfo().getRoleId();

            RestfulApi.removeInstance();
            Call<ResponseBody> call = RestfulApi.getInstance().processPaypalPayment(receipt,areaId,roleId);
            call.enqueue(this.callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
