/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): only what this
 * project calls and what UnityPlayer$11 needs. It records what the engine receives (messages from
 * the app, soft-input text and close) so a run can read it back. It declares no anonymous class,
 * because UnityPlayer$11 is a class of the app that takes that binary name.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "UnityPlayer";
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());
    public static Activity currentActivity;

    private String inputString = "";

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** The app sends the engine a message for a game object's method. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + " " + message);
        RECEIVED.add(gameObject + "." + method + " " + message);
    }

    /** What the engine received, oldest first. */
    public static List<String> received() {
        return new ArrayList<>(RECEIVED);
    }

    /** Engine side: the soft keyboard reports its text (or a clear) and its state, 1 = closed. */
    public void reportSoftInputStr(String text, int state, boolean clear) {
        new Handler(Looper.getMainLooper()).post(new UnityPlayer$11(this, clear, text, state));
    }

    public String getInputString() {
        return inputString;
    }

    void nativeSetInputString(String text) {
        inputString = text;
        RECEIVED.add("input " + text);
    }

    void nativeSoftInputClosed() {
        RECEIVED.add("inputClosed " + inputString);
    }

    static void access$7200(UnityPlayer player) {
        player.nativeSetInputString("");
    }

    /** A task run on the engine's side. */
    abstract class d implements Runnable {

        d(byte unused) {
        }

        public abstract void a();

        @Override
        public final void run() {
            a();
        }
    }
}
