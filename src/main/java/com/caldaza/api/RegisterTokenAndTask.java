/*
 * Registers a push token with two endpoints in turn, synchronously on the worker thread: first
 * with the user id on the push-service host, then the token alone on the main API host.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class RegisterTokenAndTask extends AsyncTask<Void, Void, Void> {

    private String regId;
    private String userId;

    public RegisterTokenAndTask(String uid, String deviceID) {
        this.regId = deviceID;
        this.userId = uid;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            RestfulApi.removeInstance();
            Call<ResponseBody> call = RestfulApi.getInstance(true).saveFCM(userId, regId);
            call.execute();

            // getInstance(boolean) honours its flag only when no instance exists, so the push
            // instance must be cleared before asking for a main one. An IOException from the first
            // call skips this second one.
            RestfulApi.removeInstance();
            Call<ResponseBody> callOld = RestfulApi.getInstance(false).saveFCMOld(regId);
            callOld.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
