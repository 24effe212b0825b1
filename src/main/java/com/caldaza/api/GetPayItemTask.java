/*
 * Loads the payment item list from the main API, warms the image cache for each item, then reports
 * the list to a Listener. The worker thread signs the request, rebuilds the shared RestfulApi
 * instance and queues the call. The Retrofit callback decodes the body, parses it with
 * MItemPayment.parse, starts a Glide load of each item's PNG, and then calls onSuccess or
 * onFailure.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.MItemPayment;
import com.caldaza.utils.EncryptionUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetPayItemTask extends AsyncTask<Void, Void, Void> {

    private Listener callback;
    private Activity mActivity;

    public interface Listener {
        void onSuccess(ArrayList<MItemPayment> list);

        void onFailure(Throwable t);
    }

    public GetPayItemTask(Activity activity, Listener callback) {
        this.callback = callback;
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        //don't need any parameters
        Context context = CaldaZaSDK.getApplicationContext();
        // The signed string travels as the sign query parameter of the request.
        String sign = EncryptionUtils.getSignedString(context);

        // Cleared so getInstance() creates a client for the main API host rather than returning an
        // instance built for the push service.
        RestfulApi.removeInstance();
        Call<EncodedResponse> call = RestfulApi.getInstance().getPayItem(sign);
        call.enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                try {
                    Log.d("TAG", "response :" + response.body());
                    if (response.isSuccessful()) {
                        String json = response.body().getDecodedData();
                        ArrayList<MItemPayment> list = MItemPayment.parse(json);
                        // parse may give null; the image loop is then skipped, but onSuccess still
                        // receives the null list.
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                RequestOptions requestOptions = new RequestOptions()
                                        .centerCrop()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                                // Each load is started and not waited for. into(100, 100) asks for
                                // a 100 by 100 bitmap, and DiskCacheStrategy.ALL keeps the loaded
                                // data on disk so later displays of the same URL can come from
                                // cache. Glide.with uses the activity given to the constructor,
                                // and any exception here skips onSuccess and goes to the catch
                                // below.
                                Glide.with(mActivity).asBitmap()
                                        .load(list.get(i).getUrlPng()).apply(requestOptions)
                                        .into(100, 100);
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }
                    else {
                        if (callback != null) {
                            // Non-2xx statuses give the listener a bare Exception without code or
                            // message.
                            callback.onFailure(new Exception());
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
        return null;
    }
}
