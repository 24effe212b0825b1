/*
 * Stand-in for Google Sign-In (a sign-in service, not rebuilt here). The real call returns a
 * Task; this one returns the account the sign-in screen put in its result intent, or null.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignIn {

    public static final String EXTRA_EMAIL = "googleSignInAccountEmail";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return null;
        }
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL));
    }
}
