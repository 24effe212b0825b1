/*
 * Carries out what dashboard pages ask for on the native side. It relays page commands as local
 * broadcasts, opens Facebook pages and links with ACTION_VIEW, keeps one gift code label over the
 * game, and runs the image picker for a page's file chooser callback. One lazily created instance
 * holds the shared state: the current gift code with its label, and the one pending file callback.
 * The host activity must pass both its permission results and its activity results for request
 * 20002 to onRequestPermissionsResult and handleResult, which answer the callback and clear it.
 */
package com.caldaza.js;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.CaldaZaSDK;

/**
 * The dashboard pages' commands: Facebook fan page and group, the browser, the gift code shown
 * over the game, and the image picker of the report page (request 20002).
 */
public class CmdDashboard {

    private static final String TAG = "CmdDashboard";
    /**
     * Used both as the permission request code and as the picker's activity request code, so one
     * constant routes both answers back here.
     */
    public static final int REQUEST_PICK_IMAGE = 20002;
    private static CmdDashboard INSTANCE;

    /**
     * Kept after hideGiftCode so showGiftCode can put the label back; only removeGC clears it.
     */
    private String giftCode;
    private TextView giftCodeView;
    /**
     * The page's chooser callback still waiting for an answer, or null when none is pending.
     */
    private ValueCallback<Uri[]> fileCallback;

    private CmdDashboard() {
    }

    public static CmdDashboard getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdDashboard();
        }
        return INSTANCE;
    }

    /** What a page sends: category with its data ("id" for swipe_refresh, "data" otherwise). */
    public void send(Context context, String category, String data) {
        Intent intent = new Intent("com.caldaza.broadcast");
        // This broadcast carries only a boolean extra and no category extra.
        if ("close_progress_bar".equals(category)) {
            intent.putExtra("close_progress_bar", true);
        } else {
            intent.putExtra("category", category);
            // Example: ("swipe_refresh", "3") puts id=3, while ("reload", "x") puts data=x.
            intent.putExtra("swipe_refresh".equals(category) ? "id" : "data", data);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void mobOpenFBFanpage(Activity activity, String data) {
        openFacebook(activity, data);
    }

    public void mobOpenFBGroup(Activity activity, String data) {
        openFacebook(activity, data);
    }

    /** Opens a Facebook page (id or address) in the Facebook app when it is there, else in the browser. */
    private void openFacebook(Activity activity, String data) {
        String url = data.startsWith("http") ? data : "https://www.facebook.com/" + data;
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            url = "fb://facewebmodal/f?href=" + url;
        } catch (Exception e) {
            Log.d(TAG, "no Facebook app");
        }
        mobOpenBrowser(activity, url);
    }

    public void mobOpenBrowser(Activity activity, String data) {
        try {
            // When no activity can handle the URI, startActivity throws; the error is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The gift code page hands over a code: it stays over the game until tapped (copied) or logout. */
    public void setGiftCode(String code) {
        // The label's text is set only when the label is created, so the old label is dropped
        // first to force a new one that shows the new code.
        removeGC();
        giftCode = code;
        showGiftCode();
    }

    public void showGiftCode() {
        final Activity activity = CaldaZaSDK.activity;
        // With nothing to show, or no activity to show it in, the code is kept and a later call
        // can still add the label.
        if (giftCode == null || activity == null) {
            return;
        }
        try {
            if (giftCodeView == null) {
                giftCodeView = new TextView(activity);
                giftCodeView.setText(giftCode);
                giftCodeView.setTextColor(Color.WHITE);
                giftCodeView.setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
                giftCodeView.setPadding(24, 12, 24, 12);
                giftCodeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // giftCode is read at tap time, and the following removeGC clears it, so
                        // later showGiftCode calls add nothing until a new code arrives.
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("giftcode", giftCode));
                        removeGC();
                    }
                });
            }
            // Adding only while detached lets showGiftCode run repeatedly without adding the label
            // twice, which addView would refuse with an exception.
            if (giftCodeView.getParent() == null) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                // The label sits at the top centre of the activity's content frame, above the
                // game's views and sized to its text.
                content.addView(giftCodeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideGiftCode() {
        try {
            if (giftCodeView != null && giftCodeView.getParent() != null) {
                ((ViewGroup) giftCodeView.getParent()).removeView(giftCodeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeGC() {
        hideGiftCode();
        // Dropping the view makes the next showGiftCode build a fresh label in whatever activity
        // is current then.
        giftCodeView = null;
        giftCode = null;
    }

    /** The report page picks an image: asks for storage first where needed. */
    public void pickImage(Activity activity, ValueCallback<Uri[]> callback) {
        // A chooser callback must not be left unanswered, so an older pending one gets null,
        // meaning cancel, before it is replaced.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        // Storage permission is requested only on API 23 to 32: older versions grant it at
        // install, and from 33 the picker runs without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_IMAGE);
        } else {
            startPicker(activity);
        }
    }

    private void startPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_IMAGE);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other requests, or results that arrive with no pending callback, are
        // ignored.
        if (requestCode != REQUEST_PICK_IMAGE || fileCallback == null) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a denial and
        // answers the page with null.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPicker(activity);
        } else {
            handleResult(activity, requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || fileCallback == null) {
            return;
        }
        Uri[] result = null;
        // Only the single URI from getData is passed on; a cancel, a missing intent or no data
        // gives null.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        fileCallback.onReceiveValue(result);
        // Cleared after answering, so a second result for the same request is ignored.
        fileCallback = null;
    }
}
