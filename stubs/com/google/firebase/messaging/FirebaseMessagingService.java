/*
 * Stand-in for Firebase's messaging service. The push service delivers by starting it: an intent
 * with the action NEW_TOKEN rotates the token and calls onNewToken; any other intent is a message
 * whose string extras are its data, handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(FirebaseInstanceId.getInstance().newToken());
            } else {
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        data.put(key, String.valueOf(extras.get(key)));
                    }
                }
                onMessageReceived(new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
