/*
 * Manages a single floating button over the game, held in static fields, so every entry point sees
 * the same button. showNotiFloatButton builds the button and attaches it either as its own overlay
 * window or inside the activity's content view. hideNotiFloatButton detaches it and clears the
 * fields. A local broadcast receiver is registered on the first show or hide call and switches the
 * button on or off by a "category" extra. A long press leads through a confirm dialog to
 * hideByUser, which stores the hide flag and time in preferences that showNotiFloatButton checks
 * later.
 */
package com.caldaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.model.Game;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

/**
 * The SDK's floating button over the game: a tap opens the dashboard, a long press offers to hide it
 * until the device is shaken or a day has passed.
 */
public class CaldaZaHelper {
    private static final String TAG = "CaldaZaHelper";
    /**
     * Works out to 86,400,000 ms.
     */
    private static final long TIMEOUT_DISMISS_FLOAT_BUTTON = 60 * 60 * 1000L * 24L; // 24 hours

    /**
     * Set only by the broadcast receiver and kept only in memory; while true, showNotiFloatButton
     * returns before building anything.
     */
    public static boolean doHideFloatButton = false;
    public static boolean didShowPermissionDialog = false;

    /**
     * Set when the button is built and cleared by hideNotiFloatButton; isShowingNotiFloatButton
     * reports its null check.
     */
    private static FrameLayout floatButton;
    private static ImageView imgLogo;
    /**
     * Set only when the button went into an overlay window. When it is null, the button sits in an
     * activity's content view, and that decides how hideNotiFloatButton removes it.
     */
    private static WindowManager overlayManager;
    /**
     * Ensures the receiver is registered at most once per process.
     */
    private static boolean receiverRegistered = false;

    /**
     * Listens for "com.caldaza.broadcast" local broadcasts. Any other category is ignored, and a
     * failure is only printed.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String category = intent.getStringExtra("category");
                if ("hide_float_button".equals(category)) {
                    doHideFloatButton = true;
                    hideByUser();
                } else if ("show_float_button".equals(category)) {
                    doHideFloatButton = false;
                    // Goes through the usual checks, so the button still stays away if the user's
                    // one-day hide has not run out.
                    showNotiFloatButton(GameConfigManager.getInstance().getGameConfig().getEx());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static boolean isShowingNotiFloatButton() {
        return floatButton != null;
    }

    public static void showNotiFloatButton(Game.Ex ex) {
        try {
            // Prefers the foreground activity and falls back to the SDK's main activity.
            Activity activity = CaldaZaSDK.currentActivity != null ? CaldaZaSDK.currentActivity : CaldaZaSDK.activity;
            // Registers before the checks, so a later "show_float_button" broadcast can bring the
            // button even when this call shows nothing.
            register(activity);
            if (activity == null || ex == null || !ex.isShowLogo() || doHideFloatButton || !CaldaZaSDK.getInstance().isLoggedIn()) {
                return;
            }
            // The preference defaults to true, and false means the user hid the button. Example:
            // hidden 3 hours ago gives 10,800,000 < 86,400,000, so the method returns. After 25
            // hours both keys are removed and the button is built.
            if (!Preference.getBoolean(activity, "shared_pref_hide_float_button", true)) {
                // hidden by the user: back after a shake or after a day
                if (System.currentTimeMillis() - Preference.getLong(activity, "shared_pref_float_button_dismiss_time", 0) < TIMEOUT_DISMISS_FLOAT_BUTTON) {
                    return;
                }
                Preference.remove(activity, "shared_pref_hide_float_button");
                Preference.remove(activity, "shared_pref_float_button_dismiss_time");
            }
            // When the button is already attached, only the unread dot is refreshed, so repeated
            // calls never stack buttons.
            if (isShowingNotiFloatButton()) {
                updateDot();
                return;
            }
            Log.d(TAG, "showNotiFloatButton");
            // At density 2.0 this is 112 px.
            int size = dp(activity, 56);
            floatButton = new FrameLayout(activity);
            floatButton.setId(R.id.float_button);
            imgLogo = new ImageView(activity);
            imgLogo.setId(R.id.float_button_logo);
            // Starts with the app's launcher icon; setImage can later swap it.
            imgLogo.setImageResource(activity.getApplicationInfo().icon);
            floatButton.addView(imgLogo, new FrameLayout.LayoutParams(size, size));
            View dot = new View(activity);
            dot.setId(R.id.float_button_dot);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFE53935);
            dot.setBackground(circle);
            // A 12 dp red dot in the top-end corner, shown or hidden by updateDot.
            floatButton.addView(dot, new FrameLayout.LayoutParams(dp(activity, 12), dp(activity, 12), Gravity.TOP | Gravity.END));
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaldaZaSDK.getInstance().dashboardNew();
                }
            });
            // Returning true consumes the long press, so the click listener does not also fire.
            floatButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirmHide(v.getContext());
                    return true;
                }
            });
            // Sets the dot's state before the button is attached.
            updateDot();
            // With overlay permission, the button is added through the application's
            // WindowManager: TYPE_APPLICATION_OVERLAY on Android O and later, TYPE_PHONE before
            // that. FLAG_NOT_FOCUSABLE lets key input keep going to the game.
            if (Utils.canDrawOverApp(activity)) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.START;
                params.y = dp(activity, 80);
                overlayManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                overlayManager.addView(floatButton, params);
            } else {
                // Without the permission, it uses the same 80 dp top offset inside the activity's
                // content view and goes away with that activity.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
                params.topMargin = dp(activity, 80);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(floatButton, params);
            }
            // Must run after floatButton is set, because updateTimer returns early on null.
            updateTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideNotiFloatButton() {
        try {
            // Also registers the receiver, so a hide-first flow can still be switched back on by
            // broadcast.
            register(CaldaZaSDK.activity);
            if (floatButton == null) {
                return;
            }
            Log.d(TAG, "hideNotiFloatButton");
            // Removes the button the same way it was attached: from the overlay window or from its
            // parent view.
            if (overlayManager != null) {
                overlayManager.removeView(floatButton);
            } else if (floatButton.getParent() != null) {
                ((ViewGroup) floatButton.getParent()).removeView(floatButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared outside the try, so even a failed removal counts as hidden and the next show
        // builds a new button.
        floatButton = null;
        imgLogo = null;
        overlayManager = null;
    }

    /** Shows the after-login countdown on the button while a timer runs. */
    public static void updateTimer() {
        try {
            if (floatButton == null) {
                return;
            }
            // Drops any earlier timer first, so the button never holds two timers.
            View old = floatButton.findViewById(R.id.float_button_timer);
            if (old != null) {
                floatButton.removeView(old);
            }
            final CountdownChronometer timerView = FloatButtonTimerHelper.createTimerView(floatButton.getContext());
            // A null result means no countdown is running; the old timer is already gone.
            if (timerView == null) {
                return;
            }
            timerView.setId(R.id.float_button_timer);
            timerView.setCountdownListener(new CountdownChronometer.CountdownListener() {
                @Override
                public void done() {
                    // Hides the finished timer without removing it; the next updateTimer removes
                    // it.
                    timerView.setVisibility(View.GONE);
                }
            });
            floatButton.addView(timerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Puts the gif (or the logo back) on the button. */
    public static boolean setImage(Drawable drawable) {
        // Returns false when no button is showing, so the caller knows the drawable was not
        // applied.
        if (imgLogo == null) {
            return false;
        }
        imgLogo.setImageDrawable(drawable);
        return true;
    }

    private static void updateDot() {
        // Callers reach this only once floatButton is set. The dot follows GameConfigManager's
        // unread-notifications flag.
        floatButton.findViewById(R.id.float_button_dot).setVisibility(GameConfigManager.getInstance().isHasUnreadNotifications() ? View.VISIBLE : View.GONE);
    }

    private static void showConfirmHide(final Context context) {
        // The flag lasts only while the dialog is up; the dismiss listener removes it whether the
        // user picks yes, no, or cancels.
        Preference.save(context, "shared_pref_show_confirm_dialog_hide_float", true);
        new AlertDialog.Builder(context)
                .setMessage(R.string.float_hide_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideByUser();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Preference.remove(context, "shared_pref_show_confirm_dialog_hide_float");
                    }
                })
                .show();
    }

    // hidden until a shake (CaldaZaSDK's sensor) or a day has passed
    private static void hideByUser() {
        // Uses the application context because this also runs from the receiver, where no activity
        // may be around.
        Context context = CaldaZaSDK.getApplicationContext();
        // Writes false (meaning hidden) together with the current time; showNotiFloatButton reads
        // both for its one-day check.
        Preference.save(context, "shared_pref_hide_float_button", false);
        Preference.save(context, "shared_pref_float_button_dismiss_time", System.currentTimeMillis());
        hideNotiFloatButton();
        CaldaZaSDK.getInstance().registerSensor();
    }

    private static void register(Context context) {
        // A null context leaves the flag false, so a later call can still register.
        if (receiverRegistered || context == null) {
            return;
        }
        receiverRegistered = true;
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.caldaza.broadcast"));
    }

    private static int dp(Context context, int value) {
        // applyDimension returns a float and the cast truncates it: 56 dp at density 1.33 gives
        // 74.48, which becomes 74 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
