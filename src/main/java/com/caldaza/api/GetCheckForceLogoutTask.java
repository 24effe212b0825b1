/*
 * Asks the server whether the current session is still authorised and reports the isAuth flag to a
 * Listener. doInBackground only resets the shared RestfulApi instance and enqueues the call, so it
 * returns at once and the Listener is called later from Retrofit's callback. A success carries the
 * flag; an error status, a thrown exception or a network failure all go to onFailure.
 */
package com.caldaza.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.model.ForceLogoutResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetCheckForceLogoutTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = GetCheckForceLogoutTask.class.getSimpleName();
    private Listener callback;
    private Activity mActivity;

    public GetCheckForceLogoutTask(Activity activity, Listener callback) {
        mActivity = activity;
        this.callback = callback;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        RestfulApi.removeInstance();
        RestfulApi.getInstance().getCheckForceLogout().enqueue(new Callback<ForceLogoutResponse>() {
            @Override
            public void onResponse(Call<ForceLogoutResponse> call, Response<ForceLogoutResponse> response) {
                try {
                    // This log runs before the status check, so a null body throws here and the
                    // catch reports that exception through onFailure.
                    Log.i("TAG", "responseGetCheckForceLogoutTask :" + response.body().toString());
                    if (response.isSuccessful()) {
                        boolean isAuth = response.body().getData().isIsAuth();

                        Log.i(TAG, "isAuth : " + isAuth);

                        if (callback != null) {
                            callback.onSuccess(isAuth);
                        }
                    } else {
                        if (callback != null) {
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
            public void onFailure(Call<ForceLogoutResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        return null;
    }

    public interface Listener {
        void onSuccess(Boolean isAuth);

        void onFailure(Throwable t);
    }
}
