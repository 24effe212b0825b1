/*
 * Sends the saveRead POST to the main API synchronously on the worker thread. The response is not
 * inspected, and an IOException is only printed.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class SaveReadTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Clearing first sends the call to the main API host, not to a leftover push-service
            // instance.
            RestfulApi.removeInstance();
            Call<ResponseBody> call = RestfulApi.getInstance().saveRead();
            call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
