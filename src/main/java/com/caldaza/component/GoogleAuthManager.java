/*
 * Reads a Google Sign-In activity result into an account and logs its email. Nothing is stored or
 * returned, so the outcome shows only in the log.
 */
package com.caldaza.component;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Hands the Google Sign-In activity result to Google Sign-In. */
public class GoogleAuthManager {

    private static final String TAG = "GoogleAuthManager";
    private static GoogleAuthManager INSTANCE;

    private GoogleAuthManager() {
    }

    public static GoogleAuthManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAuthManager();
        }
        return INSTANCE;
    }

    /**
     * Neither code is checked, so every result passed in is read as a sign-in result. Failures
     * while reading the intent are printed and swallowed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data);
            Log.d(TAG, "Google sign-in: " + (account == null ? "failed" : account.getEmail()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
