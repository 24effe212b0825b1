/*
 * Forwards activity results to one Facebook CallbackManager, which is created together with the
 * lazily made singleton. Callbacks registered on that manager then receive the login or share
 * outcome.
 */
package com.caldaza.component;

import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;

/** Hands Facebook activity results (login, share) to the Facebook SDK's CallbackManager. */
public class FacebookManager {

    private static final String TAG = "FacebookManager";
    private static FacebookManager INSTANCE;

    /**
     * The one CallbackManager for the singleton. A second instance would not see callbacks
     * registered on this one.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    private FacebookManager() {
    }

    public static FacebookManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookManager();
        }
        return INSTANCE;
    }

    /**
     * Returns true only when the SDK recognised the request code as its own, so a false result
     * lets the caller try other handlers.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " handled: " + handled);
        return handled;
    }
}
