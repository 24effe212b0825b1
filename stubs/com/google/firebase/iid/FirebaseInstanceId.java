/* Stand-in for Firebase's instance id (push token) service: issues a random token per run. */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            newToken();
        }
        return token;
    }

    /** Replaces the token, as the service does when it rotates it. */
    public synchronized String newToken() {
        token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
