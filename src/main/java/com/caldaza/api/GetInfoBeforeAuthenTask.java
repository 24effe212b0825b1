/*
 * Fetches the signed pre-login game configuration, decodes it into a Game and hands it to a
 * Listener along with the showLogo flag from its ex part. Like the other tasks, doInBackground
 * only resets the API instance and enqueues the call; results arrive later through the Listener.
 */
package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.Game;
import com.caldaza.utils.EncryptionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Void> {
    private Listener callback;

    public GetInfoBeforeAuthenTask(Listener callback) {
        Log.d("TAG", "GO HERE");
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        final String signedString = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
        RestfulApi.removeInstance();
        RestfulApi.getInstance().getInfoBeforeAuthen(signedString).enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                try {
                    Log.d("TAG", "response:" + String.valueOf(response.body()));
                    // A success with a null body, a Game without ex, or any parse error throws
                    // inside the try and is reported through onFailure.
                    if (response.isSuccessful()) {
                        String decodedData = response.body().getDecodedData();
                        Game game = Game.parse(decodedData);
                        // showLogo always ends up equal to game.getEx().isShowLogo(); the branch
                        // only copies a true value over the false default.
                        boolean showLogo = false;
                        if (game.getEx().isShowLogo()) {
                            showLogo = game.getEx().isShowLogo();
                        }

                        if (callback != null) {
                            callback.onSuccess(game, showLogo);
                        }
                    } else {
                        // Non-2xx responses are reported with an empty Exception that carries no
                        // status code.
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
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        return null;
    }

    public interface Listener {
        void onSuccess(Game game, boolean showLogo);

        void onFailure(Throwable t);
    }
}
