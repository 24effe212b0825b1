/*
 * Clears the local session on a background thread. It reads the user id before clearing, then
 * hands that id to the listener on the main thread.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Preference;

/**
 * Ends the session on this device (token, cookies, user data) and reports the user id. The
 * platform has no logout call.
 */
public class LogoutTask extends AsyncTask<Void, Void, String> {
    private OnLogoutSuccessfulListener listener;

    public LogoutTask(OnLogoutSuccessfulListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String id = null;
        try {
            GameConfigManager config = GameConfigManager.getInstance();
            // Must happen before clearSession; after clearing, the user info cannot be read. With
            // no user, the id stays null.
            if (config.getUserInfo() != null && config.getUserInfo().getUser() != null) {
                id = config.getUserInfo().getUser().getUserId();
            }
            config.clearSession(CaldaZaSDK.getApplicationContext());
            // Removes the stored cookies together with the session.
            Preference.remove(CaldaZaSDK.getApplicationContext(), "shared_pref_cookies");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    protected void onPostExecute(String id) {
        // Called even if clearing failed, so the id can be null.
        if (listener != null) {
            listener.onLogoutSuccessfull(id);
        }
    }

    public interface OnLogoutSuccessfulListener {
        void onLogoutSuccessfull(String id);
    }
}
