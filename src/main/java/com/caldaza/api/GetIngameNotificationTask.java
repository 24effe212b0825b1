/*
 * Fetches the in-game notification list from the main API and hands the parsed items to a
 * Listener. The worker thread only builds a fresh RestfulApi instance and queues the request.
 * Retrofit then calls back later: a successful response is decoded, parsed with IngameNoti.parse
 * and passed to onSuccess, and every other outcome ends in onFailure.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.IngameNoti;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.EncryptionUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetIngameNotificationTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "GetIngameNotificationTask";
    /**
     * May be null; each use is guarded, so a null listener just drops the result.
     */
    private Listener callback;
    private Activity mActivity;

    public interface Listener {
        void onSuccess(ArrayList<IngameNoti> list);

        void onFailure(Throwable t);
    }

    public GetIngameNotificationTask(Activity activity, Listener callback) {
        this.callback = callback;
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = CaldaZaSDK.getApplicationContext();
            EncryptionUtils.getSignedString(context);

            RestfulApi.removeInstance();
            // Clearing the shared instance first makes getInstance() build a client for the main
            // API host rather than reuse a push-service instance left by another task. The tablet
            // query gets 1 on a tablet and 0 otherwise.
            Call<EncodedResponse> call = RestfulApi.getInstance().getIngameNotiList(DeviceUtils.isTablet(context) ? 1 : 0 );
            // enqueue returns at once, so doInBackground finishes before any response arrives and
            // onPostExecute says nothing about the request.
            call.enqueue(new Callback<EncodedResponse>() {
                @Override
                public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                    try {
                        if (response.isSuccessful()) {
                            String json = response.body().getDecodedData();
                            Log.e(TAG, "response :" + json);
                            ArrayList<IngameNoti> list = IngameNoti.parse(json);
                            if (callback != null) {
                                callback.onSuccess(list);
                            }
                        }
                        else {
                            if (callback != null) {
                                // A non-2xx status reaches the listener as a bare Exception with
                                // no message or status code.
                                callback.onFailure(new Exception());
                            }
                        }
                    } catch (Exception e) {
                        // A null body or a parse error thrown above arrives here and is passed on
                        // as the failure cause.
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<EncodedResponse> call, Throwable t) {
                    try {
                        if (callback != null) {
                            callback.onFailure(t);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
