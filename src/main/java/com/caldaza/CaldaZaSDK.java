/*
 * Runs the game-side SDK layer as one long-lived singleton. It wires the host activity into login,
 * payment, the dashboard and deep links, and drives a floating button, a hello banner, a queued
 * sequence of post-login popups, an ad and a scrolling in-game notice strip. Much of its state is
 * static or held on the instance and shared across Android callbacks: application lifecycle
 * callbacks, two local broadcast receivers, an accelerometer listener and async task listeners.
 * Most flows need init to run first and need the remote game config to be loaded, or they fetch it
 * and stop. Components talk to each other mostly through the "com.caldaza.broadcast" local
 * broadcast, keyed by a "category" extra, and through shared preference flags.
 */
package com.caldaza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerLib;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.Ads;
import com.caldaza.ads.AdsManager;
import com.caldaza.api.GetCheckForceLogoutTask;
import com.caldaza.api.GetInfoAfterAuthenTask;
import com.caldaza.api.GetInfoBeforeAuthenTask;
import com.caldaza.api.GetIngameNotificationTask;
import com.caldaza.api.GetPayItemTask;
import com.caldaza.api.LogoutTask;
import com.caldaza.api.RegisterTokenAndTask;
import com.caldaza.api.SaveCharacterTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.BannerDialogFragment;
import com.caldaza.gui.DialogInGameFragment;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.dialog.CaldaZaDashboardNewDialog;
import com.caldaza.gui.dialog.CaldaZaDialogStartWebFragment;
import com.caldaza.gui.dialog.CaldaZaDialogWebviewFragment;
import com.caldaza.gui.dialog.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.dialog.CaldaZaPayDialogFragment;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.Game;
import com.caldaza.model.IngameNoti;
import com.caldaza.model.ItemDeepLink;
import com.caldaza.model.MItemPayment;
import com.caldaza.model.MUrl;
import com.caldaza.model.MobMenuItem;
import com.caldaza.model.NtfModel;
import com.caldaza.model.UserInfo;
import com.caldaza.model.giftimage.GifData;
import com.caldaza.notification.MobFirebaseMessagingService;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.GifHelper;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

/**
 * Holds every flag the flows read and write. Callbacks from other threads and lifecycle events
 * change fields such as queuePopups, adStatus and the popup flags without locking, so the order of
 * callbacks decides the state.
 */
public class CaldaZaSDK {

    private static final String TAG = "CaldaZaSDK";
    /**
     * Created on the first getInstance call and then kept for the whole process. Nothing resets it
     * on logout or when an activity is destroyed.
     */
    private static CaldaZaSDK INSTANCE;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 222;

    private static final String POPUP_HELLO = "popup_hello";
    private static final String POPUP_LINK = "pop_link";
    private static final String POPUP_FLOAT_BUTTON = "popup_float_button";
    private static final String POPUP_ADS = "popup_ads";

    private static final int DEFAULT_HELLO_TIMEOUT = 3000; // 3s
    private static final long TIMEOUT_DISMISS_FLOAT_BUTTON = 60 * 60 * 1000L * 24L; // 24 hours
    private static final long PERIOD_BETWEEN_TWO_NOTIFICATION = 5000L;
    /**
     * Sets the length in milliseconds of the countdown in checkTimeText: 10 × 60 × 1000 = 600000
     * ms. In-game notices are therefore fetched once every ten minutes while the timer chain runs.
     */
    private static final long PERIOD_TO_SEND_REQUEST_GET_NOTI = 10 * 60 * 1000L;

    /**
     * The hello banner view is static and is replaced on each showHello. hideHello removes
     * whichever view is current.
     */
    private static View helloView;
    /**
     * Blocks payment, showTextScroll, notice taps and a second showHello while true. showHello
     * sets it on the UI thread, and hideHello clears it.
     */
    private static boolean isShowingHello;
    /**
     * Inflated once and then reused. Each new scroll run adds the same view back to the content
     * frame, and removeViewNotice or hideTextScroll takes it out.
     */
    private static View viewNotice;

    /**
     * Found once inside viewNotice. Later runs add their TextViews to this same layout.
     */
    private FrameLayout scrollTextLayout;
    private ObjectAnimator scrollTextAnimation;
    /**
     * Only cancelled and nulled on pause. No code in this class starts it.
     */
    private Timer scrollTextTimer;
    /**
     * Holds the current link of the self-restarting notice countdown, so that a lock during pause
     * can cancel it.
     */
    CountDownTimer countDownTimer;

    /**
     * Always wrapped by setCaldaZaListener. init installs a default one when none is set, which
     * lets the receivers call it without a null check.
     */
    private CaldaZaListener mListener = null;
    private GetInfoBeforeAuthenTask mGetInfoBeforeAuthenTask;
    InstallReferrerClient referrerClient;
    /**
     * Reset to false by handleLogin and its force-logout path. Nothing else in this class reads
     * it.
     */
    private boolean clickLogout = false;
    /**
     * Set by logout and forceLogout and cleared at the end of handleLogin. While true, login skips
     * load-time tracking and the resume handler skips showing the gift code.
     */
    private boolean isLogout = false;
    /**
     * Kept so that a second tap on the overlay dialog stops the previous app-op watcher before it
     * registers a new one.
     */
    private AppOpsManager.OnOpChangedListener onOpChangedListener = null;
    /**
     * Popup names run first-in first-out by showPopup. The login success path fills the queue, the
     * hello callback drains it, and logout or force logout empties it.
     */
    private ArrayList<String> queuePopups = new ArrayList<>();

    /**
     * Replaced on each initAds call. showPopup only calls show on it when adStatus is AD_LOADED.
     */
    private Ads popupAd;
    /**
     * The ad listener in initAds sets these states, and showPopup and the resume handler read
     * them.
     */
    private enum StatusAd{
        AD_INIT,
        AD_LOADING,
        AD_OPENED,
        AD_LOADED,
        AD_CLOSED,
        AD_ERROR,
        AD_SHOWING
    }

    /**
     * Detects a shake and brings back a hidden floating button. It is registered on resume and
     * unregistered on pause of the main activity, or when a dashboard opens.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        public void onSensorChanged(final SensorEvent sensorEvent) {
            try {
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];
                // mAccelCurrent starts at standard gravity, so a device at rest gives a delta near
                // zero on the first reading instead of a jump of about 9.8.
                float mAccelLast = mAccelCurrent;
                mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
                float delta = mAccelCurrent - mAccelLast;
                // A decaying sum of changes in magnitude. For example, with mAccel at 0, a jump of
                // the magnitude from 9.8 to 14.0 gives mAccel = 0 × 0.9 + 4.2 = 4.2, which passes
                // the threshold of 3. At rest the value shrinks by 10 percent per event.
                mAccel = mAccel * 0.9f + delta;

                // The shake is ignored while the hide-button confirm dialog or the dashboard is
                // marked as showing in preferences.
                if (mAccel > 3 && !Preference.getBoolean(activity, "shared_pref_show_confirm_dialog_hide_float", false) && !Preference.getBoolean(activity, "shared_pref_show_dashboard", false)) {
                    Log.d(TAG, "VAO SENSOR");
                    // Clears every preference that keeps the button hidden before broadcasting
                    // show_float_button on the local channel, so that whatever draws the button
                    // sees it as allowed again.
                    Preference.remove(activity, "shared_pref_float_button_dismiss_time");
                    Preference.remove(activity, "shared_pref_hide_float_button");
                    Preference.remove(activity, "shared_pref_show_confirm_dialog_hide_float");
                    Preference.remove(activity, "shared_pref_show_dashboard");

                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "show_float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Must be true before logout does anything. It is set after the hello banner hides, or by
     * showDialog just before it forces a logout.
     */
    private boolean loginProcessDone = false;
    /**
     * The cached overlay permission used by isGrantedPermission on Android O and later. It is
     * refreshed in init, when the dialog button is tapped, and by the app-op watcher.
     */
    private boolean canDraw;
    private int menuId;
    private boolean isPauseForHideFloatButton = false;
    private ArrayList<TextView> textViews;
    /**
     * Used by getApplicationContext as the first fallback when activity is null.
     */
    public static Context applicationContext;
    /**
     * The game's main activity, as given to init. Lifecycle checks compare against it to tell the
     * game screen from SDK screens.
     */
    public static Activity activity;
    /**
     * The most recent activity seen by the lifecycle callbacks. It can be an SDK or third-party
     * screen.
     */
    public static Activity currentActivity;

    /**
     * True while a notice countdown chain is running. The pause handler clears it when the phone
     * is locked, so that the next resume restarts the chain.
     */
    boolean checkTimeInited = false;
    boolean isLogoutClick = false;
    boolean isShowSocialDialog = false;
    private String deepLink;
    /**
     * The login success wrapper sets it to 1. showHello adds one when shown and hideHello adds one
     * when hidden, so the POPUP_HELLO check (< 2) passes once per login: 1 when queued, then 3
     * after the banner cycles.
     */
    private int countShowHello = 0;
    /**
     * Starts at AD_INIT. Only the ad listener and the POPUP_ADS path change it.
     */
    private StatusAd adStatus = StatusAd.AD_INIT;


    private CaldaZaSDK() {
    }

    /**
     * Created lazily with no synchronization. Calls are expected from the main thread.
     */
    public static CaldaZaSDK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CaldaZaSDK();
        }
        return INSTANCE;
    }

    /**
     * The entry point the game must call first. It records the activity and context, saves the
     * activity class name, starts install-referrer lookup, and attaches the lifecycle, component
     * and broadcast hooks. It then finds an accelerometer, sends the push token, creates the ad,
     * clears the dashboard flag, fires the payment-item task and starts the notice timer chain.
     */
    @SuppressLint("MissingPermission")
    public void init(Activity activity, String appKey) {
        Log.i(TAG, "CaldaZaSDK");
        CaldaZaSDK.activity = activity;
        applicationContext = activity.getApplicationContext();
        // Saves the host activity class name in preferences under shared_pref_main_activity for
        // other SDK components to read.
        Preference.save(activity, "shared_pref_main_activity", activity.getClass().getName());
        CaldaZaHelper.doHideFloatButton = false;

        // Before Android M, overlay drawing needs no runtime grant, so canDraw stays at its
        // default there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDraw = Settings.canDrawOverlays(activity);
        }
        makeInstallReferrerClient(activity);
        // A fallback listener so that mListener is non-null even if the game never calls
        // setCaldaZaListener. Its only work is tagging the logged-in user id for attribution.
        if (mListener == null) {
            setCaldaZaListener(new CaldaZaListener() {
                @Override
                public void onLoginSuccessful(String id, String accountId, String accessToken) {
                    try {
                        AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                        Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                }

                @Override
                public void onLoginFormClose() {
                }

                @Override
                public void onError(int errorCode, String message) {
                }

                @Override
                public void onLogoutSucessful(String userid) {
                }
            });
        }
        try {
            GameConfigManager.getInstance().setAppKey(activity, appKey);
            EventClientManager.getInstance(activity).setCaldazaAppkey(appKey);

            // Unregistering first keeps a second init call from registering the same lifecycle and
            // component callbacks twice on the Application.
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().unregisterComponentCallbacks(mComponentCallbacks);
            activity.getApplication().registerComponentCallbacks(mComponentCallbacks);
            // The global receiver lives from init until the main activity is destroyed.
            // mMessageReceiver, by contrast, is only registered while the main activity is
            // resumed.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mGlobalMessageReceiver,
                    new IntentFilter("com.caldaza.broadcast"));

            CookieSyncManager.createInstance(activity.getApplicationContext());

            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // The first accelerometer found is used. Without one, registerSensor and
            // unRegisterSensor do nothing.
            if (sensorList.size() > 0) {
                accelerometerPresent = true;
                accelerometerSensor = sensorList.get(0);
            } else {
                accelerometerPresent = false;
            }
            //send token firebase
            String regId = FirebaseInstanceId.getInstance().getToken();
            Log.e(TAG, "Firebase Token/regId: " + regId);
            // The token is sent only when an app key was given. The token is still read, and
            // logged, either way.
            if (appKey != null) {
                MobFirebaseMessagingService.getInstance().sendRegistrationToServer(regId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs outside the try block, so it runs even if an earlier setup step threw.
        initAds();
        Preference.remove(activity, "shared_pref_show_dashboard");
        loadPaymentItems();
        checkTimeText();
    }

    /**
     * Connects to the install-referrer service and stores the referrer string through
     * Utils.setReferrer. Only the OK response is handled. Any other response, or a later
     * disconnect, is ignored and the connection is left as it is.
     */
    private void makeInstallReferrerClient(final Activity activity) {
        referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            Log.d(TAG, "referrer : " + referrerUrl);
                            Utils.setReferrer(activity, referrerUrl);
                            // The connection is closed only after the referrer was read. If
                            // reading throws, the catch skips this call.
                            referrerClient.endConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Starts a ten-minute countdown whose ticks do nothing. On finish it fetches in-game notices,
     * shows them as scrolling text when the list is non-empty, and calls itself to start the next
     * round, which forms an endless chain until the pause handler cancels countDownTimer.
     */
    private void checkTimeText() {
        try {
            checkTimeInited = true;
            countDownTimer = new CountDownTimer(PERIOD_TO_SEND_REQUEST_GET_NOTI, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    new GetIngameNotificationTask(activity, new GetIngameNotificationTask.Listener() {
                        @Override
                        public void onSuccess(ArrayList<IngameNoti> ingameNoti) {
                            if (ingameNoti.size() > 0) {
                                showTextScroll(ingameNoti);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                        }
                    }).execute();
                    // The chain restarts right away, without waiting for the notice fetch. The
                    // fetch result arrives on its own and may overlap the next countdown.
                    checkTimeText();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether the current session is still valid. A false result runs showDialog,
     * which logs out and shows the blocking force-logout dialog. A failure is only logged.
     */
    private void checkForceLogout() {
        new GetCheckForceLogoutTask(activity, new GetCheckForceLogoutTask.Listener() {
            @Override
            public void onSuccess(Boolean isCheck) {
                Log.i(TAG, "GO checkForceLogout");
                // isCheck is unboxed here, so a null Boolean from the task would throw inside this
                // callback.
                if (!isCheck) {
                    showDialog();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.i("TAG", "onFailureCheckForceLogoutTask :");
            }
        }).execute();

    }

    /**
     * Starts the payment-item fetch. Both callbacks are empty, so this class keeps no result.
     * Whatever the task stores, it stores itself.
     */
    private void loadPaymentItems() {
        new GetPayItemTask(activity, new GetPayItemTask.Listener() {
            @Override
            public void onSuccess(ArrayList<MItemPayment> paymentItems) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }).execute();
    }

    /**
     * Prefers the main activity's context. When that activity is null it falls back to the stored
     * applicationContext, then to currentActivity's context. If all three are null, the last
     * branch throws a NullPointerException.
     */
    public static Context getApplicationContext() {
        if (CaldaZaSDK.activity == null && applicationContext != null) {
            return applicationContext;
        } else if (CaldaZaSDK.activity == null && currentActivity != null) {
            return currentActivity.getApplicationContext();
        } else
            return CaldaZaSDK.activity.getApplicationContext();
    }

    /**
     * Routes activity results by request code to the component that started them: Facebook codes
     * to FacebookManager, 0 to GoogleAuthManager, and the image-pick and payment codes to their
     * commands. Code 999 is the overlay settings screen opened by
     * showDialogRequestOverlayPermission. Each handler's exceptions are caught and logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult:requestCode=" + requestCode + ";resultCode=" + resultCode);
        switch (requestCode) {
            //Facebook Activity
            case 64206:
            case 64207:
            case 64210:
            case 64213:
                try {
                    FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Google auth
            case 0:
                try {
                    GoogleAuthManager.getInstance().onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CmdDashboard.REQUEST_PICK_IMAGE:
                try {
                    CmdDashboard.getInstance().handleResult(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CmdPayment.RC_REQUEST:
                try {
                    CmdPayment.getInstance().handleResult(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // On return from overlay settings the permission is checked again. In validation mode,
            // the float button is shown if the permission was granted, or the dialog is offered
            // again if it was not.
            case 999:
                try {
                    requestOverlayPermission(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default:
                break;
        }
    }

    /**
     * Re-applies immersive sticky fullscreen each time the main activity's window gains focus, on
     * API 19 and above. When DeviceUtils.hasHardwareButtons returns true, the navigation bar is
     * hidden too.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                if (DeviceUtils.hasHardwareButtons()) {
                    if (hasFocus) {
                        activity
                                .getWindow()
                                .getDecorView()
                                .setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                } else {
                    if (hasFocus) {
                        activity
                                .getWindow()
                                .getDecorView()
                                .setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the link text for the login flow, then starts a normal login.
     */
    private void login(String deepLink) {
        this.deepLink = deepLink;
        login();
    }

    /**
     * Needs the remote config. Without it, the call only starts the config fetch and returns, and
     * the fetch calls login again only when a deep link is pending. Already logged-in sessions
     * return at once. Otherwise the call opens the SDK activity on the user form and records
     * tracking events.
     */
    public void login() {
        try {
            Log.i(TAG, "login");
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            // A logged-in session is a non-empty access token, so a second login call during a
            // session does nothing.
            if (isLoggedIn()) {
                return;
            }
            loginProcessDone = false;
            // Reset so that requestOverlayPermission can show the float button again once the new
            // login completes.
            shouldShowFloatButton = false;

            if (!isLoggedIn() && activity != null) {
                // The JSON-like extra names the form the SDK activity opens. Constants.URL_USER is
                // placed as the action inside single quotes.
                Intent dashboardIntent = new Intent(activity, CaldaZaActivity.class);
                dashboardIntent.putExtra(CaldaZaActivity.KEY_DATA, "{'action':'" + Constants.URL_USER + "'}");
                dashboardIntent.putExtra(CaldaZaActivity.FORM, "hideSwipe");
                activity.startActivity(dashboardIntent);

                try {
                    FunTrackingUtil.getInstance().trackOpenFormLogin(activity);
                    // The load time is measured from the "start_session" preference, with 0 when
                    // it is absent. It is not reported after a logout, so a re-login does not
                    // count as an app load.
                    long timeLoad = System.currentTimeMillis() - Preference.getLong(activity, "start_session", 0);

                    if (!isLogout) {
                        FunTrackingUtil.getInstance().trackLoadTime(activity, timeLoad);
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "ft_login_screen_opened", null);
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Reached only when activity is null, because isLoggedIn has already been checked
                // as false just above.
                handleLogin(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to logout(). The flag is not read.
     */
    private void logout(boolean showLogin) {
        logout();
    }

    /**
     * Ends the session locally and on the server. The logout task reports success to the listener
     * on the UI thread. The popup queue, access token and float-button preferences are cleared at
     * once, without waiting for the server, and a logout event is sent on a background thread.
     */
    public void logout() {
        try {
            // Logging out while the post-login hello and popups are still running is ignored. The
            // flag is only set once that sequence reaches its hello callback, or by showDialog.
            if (!loginProcessDone) {
                Log.d(TAG, "logout: login not done");
                return;
            }
            Log.i(TAG, "logout");
            new LogoutTask(new LogoutTask.OnLogoutSuccessfulListener() {
                public void onLogoutSuccessfull(final String id) {
                    if (mListener != null) {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mListener.onLogoutSucessful(id);
                                    FunTrackingUtil.getInstance().trackLogoutSuccess(activity, id);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).execute();
            // Emptying the queue stops any remaining post-login popups from appearing after the
            // session ends.
            queuePopups.clear();
            Preference.remove(activity, "shared_pref_maccess_token");
            Preference.remove(activity, "shared_pref_float_button_dismiss_time");
            Preference.remove(currentActivity, "shared_pref_hide_float_button");
            FunTrackingUtil.getInstance().trackingLogout(currentActivity);
            isLogout = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("end", "ft_logout", null);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs orientation changes. It keeps no state.
     */
    private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            try {
                Log.d(TAG, "onConfigurationChanged");
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.d(TAG, "onConfigurationChanged : " + configuration.orientation + " , " + !Preference.getBoolean(activity, "shared_pref_show_dashboard", false));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * Tracks which activity is in front and ties SDK features to the main activity's lifecycle. On
     * resume of the main activity it attaches the receiver, the sensor and the float button, and
     * on pause it detaches them. It also restarts the notice timer and scroll animation and
     * triggers the force-logout check for game screens.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        private final String TAG = Application.ActivityLifecycleCallbacks.class.getSimpleName();
        // Increased on every pause and never reset, so it is non-zero after the first pause.
        int count = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                Log.i(TAG, "onActivityCreated:" + activity.getClass().getSimpleName());
                // Every created, started, resumed or paused activity becomes currentActivity, SDK
                // screens included.
                CaldaZaSDK.currentActivity = activity;
                if (activity.equals(CaldaZaSDK.activity)) {

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                Log.i(TAG, "onActivityStarted:" + activity.getClass().getSimpleName());
                CaldaZaSDK.currentActivity = activity;
                if (activity.equals(CaldaZaSDK.activity)) {

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The "shared_pref_show_activity" flag defaults to true. Overlay permission is only
            // requested for non-SDK screens, while no social dialog is open, and only in
            // validation mode.
            boolean isShowCaldaZa = Preference.getBoolean(getApplicationContext(), "shared_pref_show_activity", true);
            Log.d(TAG, "onActivityResumed  , !isShowSocialDialog : " + !isShowSocialDialog + " , isShowCaldaZa : " + isShowCaldaZa + ", " + !activity.getClass().getSimpleName().equals("CaldaZaActivity"));
            if (!activity.getClass().getSimpleName().equals("CaldaZaActivity") && !isShowSocialDialog && isShowCaldaZa) {
                if (isValidationMode == true) {
                    requestOverlayPermission(CaldaZaSDK.activity);
                }
            }

            // Restarts the notice countdown after a pause that happened while the phone was locked
            // (checkTimeInited was cleared). SDK screens and the Facebook screen are excluded so
            // that the chain starts on a game screen.
            if (!checkTimeInited && !isPhoneIsLockedOrNot(CaldaZaSDK.activity)) {
                if (!activity.getClass().getSimpleName().equals("CaldaZaActivity") && !activity.getClass().getSimpleName().equals("CaldaZaImageGaleryActivity") && !activity.getClass().getSimpleName().equals("FacebookActivity")) {
                    checkTimeText();
                }
            }
            try {
                CaldaZaSDK.currentActivity = activity;
                isPauseForHideFloatButton = false;

                // Start animation Scrolling text again
                if (isScrollingText && scrollTextAnimation != null) {
                    // Resumes the scroll where it left off. For example, with a 9000 ms run
                    // started 4000 ms before the pause, it restarts and seeks to 4000 ms. If more
                    // time than the run length has passed, it just starts over from the first
                    // frame.
                    long timeBackGroud = System.currentTimeMillis() - startPointOfOneScrollingTextNow;
                    scrollTextAnimation.start();
                    if (timeBackGroud < durationOfOneScrollingTextNow)
                        scrollTextAnimation.setCurrentPlayTime(timeBackGroud);
                }
                changeInForegroundStatus(true);
                // Main-activity-only work: fetch the config if missing, listen for SDK broadcasts,
                // sync cookies, and possibly show the float button, the gift code and the shake
                // sensor.
                if (activity.equals(CaldaZaSDK.activity)) {
                    Log.d(TAG, "menu-id onActivityResumed:" + menuId);
                    if (GameConfigManager.getInstance().getGameConfig() == null) {
                        getGameInfoRemote();
                    }

                    // Registered here and unregistered in onActivityPaused, so categories such as
                    // forcelogout and float_button only act while the main activity is in front.
                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("com.caldaza.broadcast"));

                    CookieSyncManager.getInstance().startSync();

                    // The float button is requested only when no dashboard, open ad or popup link
                    // is covering the screen.
                    if (!Preference.getBoolean(activity, "shared_pref_show_dashboard", false) && adStatus != StatusAd.AD_OPENED && !isShowPopupLink) {
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                    // The gift code stays hidden after a logout until handleLogin clears isLogout.
                    if (!isLogout) {
                        CmdDashboard.getInstance().showGiftCode();
                    }
                    // The shake listener is only needed while the float button is not hidden by
                    // preference.
                    if (!Preference.getBoolean(activity, "shared_pref_hide_float_button", false)) {
                        getInstance().registerSensor();
                    }
                }
                Log.d(TAG, "token : " + GameConfigManager.getInstance().getAccessToken());
                // The session is checked on every resume of a game screen with a token. SDK
                // activity screens are skipped so that closing the SDK's own screens does not
                // trigger it.
                if (!activity.getClass().getSimpleName().equals("CaldaZaActivity") && !activity.getClass().getSimpleName().equals("CaldaZaImageGaleryActivity") && !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken())) {
                    checkForceLogout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                Log.i(TAG, "onActivityPaused:" + activity.getClass().getSimpleName());
                count++;
                CaldaZaSDK.currentActivity = activity;

                // Pausing any activity hides the float button and marks the app as not in
                // foreground for isInForeground.
                if (scrollTextTimer != null)
                    scrollTextTimer.cancel();
                scrollTextTimer = null;
                isPauseForHideFloatButton = true;
                changeInForegroundStatus(false);
                hideNotiFloatButton();
                // When the pause is caused by locking the phone, the notice strip is removed and
                // the countdown is stopped. checkTimeInited is cleared so that the next resume
                // restarts the chain.
                if (isPhoneIsLockedOrNot(CaldaZaSDK.activity)) {
                    removeViewNotice();
                    countDownTimer.cancel();
                    checkTimeInited = false;
                }
                // Main-activity-only teardown mirrors the setup in onActivityResumed.
                if (activity.equals(CaldaZaSDK.activity)) {
                    CmdDashboard.getInstance().hideGiftCode();
                    CookieSyncManager.getInstance().stopSync();
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
                    if (!Preference.getBoolean(activity, "shared_pref_hide_float_button", false)) {
                        getInstance().unRegisterSensor();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                Log.i(TAG, "onActivityStopped:" + activity.getClass().getSimpleName());
                if (count != 0) {
                    Log.d(TAG, "onActivity Go here");
                    long time = getTimeLiveSession();
                    new CountDownTimer(time, time) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {

                        }
                    }.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            try {
                if (activity.equals(CaldaZaSDK.activity)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                Log.i(TAG, "onActivityDestroyed:" + activity.getClass().getSimpleName());
                // On destruction of the main activity, an end event is saved for a logged-in user,
                // and the global receiver registered in init is removed. A new init is then needed
                // to receive global broadcasts again.
                if (activity.equals(CaldaZaSDK.activity)) {
                    if (isLoggedIn())
                        EventClientManager.getInstance(activity).saveEventClient("end", null, null);
                    if (!activity.getClass().getSimpleName().equals("CaldaZaActivity") && !activity.getClass().getSimpleName().equals("FacebookActivity") && !activity.getClass().getSimpleName().equals("CaldaZaImageGaleryActivity")) {
                        isShowAds = true;
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGlobalMessageReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles local broadcasts while the main activity is in front: force logout, push data that
     * can play a GIF, opening Facebook pages, groups or the browser through CmdDashboard, and
     * showing or hiding the float button. A missing category is ignored, and each case catches its
     * own errors or falls to the outer catch.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.e(TAG, "category:" + category);
                if (category != null) {
                    switch (category) {
                        case "forcelogout":
                            showDialog();
                            break;
                        case "gcm":
                            try {
                                Log.d(TAG, "minhle " + !Preference.getBoolean(activity, "shared_pref_show_dashboard", false) + " , " + Preference.getBoolean(activity, "shared_pref_hide_float_button", true));
                                // Builds a notification model only when config, login and
                                // dashboard are all on, no dashboard is showing and the button is
                                // not hidden. The "id" extra must parse as an int, or the catch
                                // below ends this case.
                                if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && Utils.isDashboardEnabled(activity) && !Preference.getBoolean(activity, "shared_pref_show_dashboard", false) && Preference.getBoolean(activity, "shared_pref_hide_float_button", true)) {
                                    Log.d(TAG, "id gcm: " + intent.getStringExtra("id"));
                                    int id = Integer.parseInt(intent.getStringExtra("id"));
                                    String title = intent.getStringExtra("title");
                                    boolean isNoti = Boolean.parseBoolean(intent.getStringExtra("noti"));
                                    ArrayList<NtfModel> listNtf = new ArrayList<>();
                                    NtfModel ntfModel = new NtfModel();
                                    ntfModel.setId(id);
                                    ntfModel.setTitle(title);
                                    ntfModel.setNoti(isNoti);
                                    if (ntfModel.getTitle() != null) {
                                        listNtf.add(ntfModel);
                                    }
                                }
                                // The GIF steps run whether or not the notification part above
                                // ran.
                                if (intent.getBooleanExtra("play_gif", false)) {
                                    GifHelper.playGif(activity);
                                }
                                // When frame data is present, the frames are fetched from the
                                // parsed data before playing, so a single broadcast can both load
                                // and start the animation.
                                if (intent.hasExtra("gif_data")) {
                                    String gifData = intent.getStringExtra("gif_data");
                                    GifHelper.fetchFramesImage(activity, GifData.parse(gifData));
                                    GifHelper.playGif(activity);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "mobOpenFanPage":
                            try {
                                String data = intent.getStringExtra("data");
                                CmdDashboard.getInstance().mobOpenFBFanpage(activity, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "mobOpenGroup":
                            try {
                                String data = intent.getStringExtra("data");
                                CmdDashboard.getInstance().mobOpenFBGroup(activity, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "mobOpenBrowser":
                            try {
                                String data = intent.getStringExtra("data");
                                CmdDashboard.getInstance().mobOpenBrowser(activity, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "float_button":
                            // Needs a loaded config. With none, getGameConfig returns null here
                            // and the outer catch swallows the exception.
                            Game.Ex gameEx = GameConfigManager.getInstance().getGameConfig().getEx();
                            showNotiFloatButton(gameEx);
                            break;
                        case "hide_float_button":
                            // Only sets the shared helper flag. The button itself is hidden
                            // elsewhere.
                            CaldaZaHelper.doHideFloatButton = true;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles broadcasts from SDK screens from init until the main activity is destroyed: login
     * completion, payment results, dashboard reload, and the ad and popup-link flags that gate the
     * float button.
     */
    private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String category = intent.getStringExtra("category");
                Log.d(TAG, "GlobalMessageReceiver::onReceive " + category);
                if (category != null) {
                    switch (category) {
                        case "login":
                            handleLogin(false);
                            break;
                        case "payment":
                            // A successful payment forwards every order field to the listener, and
                            // the break inside the if block skips the error path.
                            if (intent.getBooleanExtra("status", false)) {
                                String userId = intent.getStringExtra("user_id");
                                String orderId = intent.getStringExtra("order_id");
                                String orderProduct = intent.getStringExtra("order_product");
                                String orderInfo = intent.getStringExtra("order_info");
                                String orderTime = intent.getStringExtra("order_time");
                                String platformPrice = intent.getStringExtra("platform_price");
                                String gamePrice = intent.getStringExtra("game_price");
                                String state = intent.getStringExtra("state");
                                String gameRoleId = intent.getStringExtra("game_role_id");
                                String gameAreaId = intent.getStringExtra("game_area_id");
                                String isSandbox = intent.getStringExtra("is_sandbox");
                                mListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);
                                break;
                            }
                            // When "status" is false or missing, the listener gets error code
                            // 10002 with the broadcast's "message" extra.
                            String message = intent.getStringExtra("message");
                            mListener.onError(10002, message);
                            break;
                        case "reload":
                            // A static flag. CaldaZaActivity reads it to reload the next time it
                            // shows.
                            CaldaZaActivity.shouldReload = true;
                            break;
                        case "is_showads":
                            isShowAds = true;
                            break;
                        case "isShowPopupLink":
                            isShowPopupLink = true;
                            break;
                        case "hideShowPopupLink":
                            isShowPopupLink = false;
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Clears the session start time and dashboard flag, then ends the whole process with
     * System.exit(0). Nothing after the exit runs.
     */
    public static void onBackPressed() {
        try {
            long timeNow = System.currentTimeMillis() / 1000L;
            long timeStart = Preference.getLong(activity, "start_session", 0);

            Log.d(TAG, "onDestroy");
            Preference.remove(activity, "start_session");
            Preference.remove(activity, "shared_pref_show_dashboard");

            System.gc();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void payment() {
        payment(null);
    }

    /**
     * Opens the web payment form in the SDK activity. It needs the config, no hello banner on
     * screen, and a logged-in user; otherwise it fetches the config, returns quietly, or shows a
     * "login first" toast.
     */
    public void payment(String orderId) {
        try {
            Log.i(TAG, "payment:" + orderId);
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (isShowingHello) {
                Log.d(TAG, "showingHello");
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                String url = Constants.URL_PAYMENT;
                // An empty or null order id leaves the URL bare. "abc" becomes URL_PAYMENT +
                // "?state=abc".
                if (!TextUtils.isEmpty(orderId)) {
                    url += "?state=" + orderId;
                }
                Log.d(TAG, url);
                Intent dashboardIntent = new Intent(activity, CaldaZaActivity.class);
                // Unlike login, the payment action is wrapped in a JSON-style array.
                dashboardIntent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + url + "'}]");
                dashboardIntent.putExtra(CaldaZaActivity.FORM, "hideSwipe");
                activity.startActivity(dashboardIntent);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paymentNative() {
        paymentNative(null);
    }

    /**
     * Shows the native payment dialog fragment over the current activity. It hides the float
     * button while the dialog is open and marks a social dialog as showing, so the resume handler
     * skips the overlay request.
     */
    public void paymentNative(String state) {
        Log.i(TAG, "payment:" + state);
        if (GameConfigManager.getInstance().getGameConfig() == null) {
            getGameInfoRemote();
            return;
        }
        if (!isLoggedIn()) {
            try {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Hidden before the dialog shows, so that the button is not drawn on top of it.
                CaldaZaHelper.hideNotiFloatButton();
                FragmentManager fm = activity.getFragmentManager();
                CaldaZaPayDialogFragment paymentDialog = new CaldaZaPayDialogFragment();
                paymentDialog.show(fm, "dialog_payment");
                isShowSocialDialog = true;

                // On dismiss, the social dialog flag is cleared and the float button comes back
                // only if the config enables the logo.
                paymentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "alo alo 2 : " + Utils.isDashboardEnabled(activity));
                        boolean isNotHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", true);
                        boolean isEnableDashboard = Utils.isDashboardEnabled(activity);
                        Log.d(TAG, "isNotHideFloatButton: " + isNotHideFloatButton);
                        Log.d(TAG, "isEnableDashboard: " + isEnableDashboard);
                        isShowSocialDialog = false;
                        // Reads the config again when the dialog closes, so a config that changed
                        // while paying is honoured.
                        boolean isShowLogo = GameConfigManager.getInstance().getGameConfig().getEx().isShowLogo();
                        if (!isShowSocialDialog && isShowLogo) {
                            CaldaZaHelper.showNotiFloatButton(ex);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the VIP label at index 0 and the VIP image at index 1. When the image is null both
     * entries become empty strings. When there is a label but no image, index 0 is overwritten to
     * "". If there is no user info, the exception leaves both entries null.
     */
    public String[] funShow() {
        String[] dataInfo = new String[2];
        try {
            UserInfo.User data = GameConfigManager.getInstance().getUserInfo().getUser();
            if (data.getVip() != null) {
                dataInfo[0] = data.getVip();
            }
            if (data.getVipImage() != null) {
                dataInfo[1] = data.getVipImage();
            } else {
                dataInfo[0] = "";
                dataInfo[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataInfo;
    }

    /**
     * Opens an arbitrary URL in the web dialog fragment for a logged-in user. isShowPopupLink
     * stays true until the dialog closes, which keeps the float button away. On dismiss a
     * float_button broadcast brings the button back.
     */
    public void customUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
            } else {
                FragmentManager fragmentManager = activity.getFragmentManager();
                CaldaZaDialogStartWebFragment dialogFragment = new CaldaZaDialogStartWebFragment(activity, "custom_url", url);
                dialogFragment.show(fragmentManager, "dialog webview");
                // Set before the dismiss listener is attached so that a resume during opening does
                // not show the button.
                isShowPopupLink = true;
                dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowPopupLink = false;
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                });
                hideNotiFloatButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog fragment with a back button for the URL. It reuses the fragment already added
     * under "tag_fragment" by loading the new URL into it, or adds a new one. Empty or null URLs
     * are only logged.
     */
    private void showFragmentHaveBackButton(String url, boolean isForceUpdate) {
        try {
            if (url == null || url.equals("")) {
                Log.d(TAG, "url null");
            } else {
                FragmentManager fragmentManager = activity.getFragmentManager();
                // The same tag is shared with the in-game notice dialog, so whichever fragment was
                // added first is the one found here.
                CaldaZaHaveBackButtonFragment bannerDialogFragment = (CaldaZaHaveBackButtonFragment) fragmentManager.findFragmentByTag("tag_fragment");
                isShowSocialDialog = true;
                if (bannerDialogFragment == null) {
                    bannerDialogFragment = new CaldaZaHaveBackButtonFragment(new MUrl(url, isForceUpdate));
                    bannerDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dashboard-shown flag is only cleared when the button is not
                            // hidden by preference and the dashboard is enabled.
                            if (isShowSocialDialog && Preference.getBoolean(activity, "shared_pref_hide_float_button", true) && Utils.isDashboardEnabled(activity)) {
                                Preference.remove(activity, "shared_pref_show_dashboard");
                            }
                            isShowSocialDialog = false;
                        }
                    });
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(bannerDialogFragment, "tag_fragment");
                    // Allowing state loss lets the fragment be added even after the activity has
                    // saved its state, where a plain commit would throw.
                    ft.commitAllowingStateLoss();
                } else {
                    try {
                        bannerDialogFragment.loadUrlWithMobHeaders(new MUrl(url, isForceUpdate));
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the game that the login form closed, then broadcasts a dashboard close.
     */
    public void closeFormLogin() {
        if (mListener != null) {
            mListener.onLoginFormClose();
        }
        close();
    }

    public void close() {
        close(true);
    }

    /**
     * The showLogin flag is not read. The call broadcasts dashboard_close and queues the float
     * button when neither the mob popup nor ads are configured. If config or mob popup is null,
     * the exception is caught after the broadcast was sent.
     */
    private void close(boolean showLogin) {
        Intent intent = new Intent("com.caldaza.broadcast");
        try {
            intent.putExtra("category", "dashboard_close");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            // The login success wrapper calls close(false) and then clears the queue, so this
            // enqueued entry is dropped on that path and re-added by the wrapper itself.
            if (!GameConfigManager.getInstance().getMobPopup().is_show() && !GameConfigManager.getInstance().getShow_qc()) {
                queuePopups.add(POPUP_FLOAT_BUTTON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen area and role to the server and copies them into EventClientManager so that
     * later events carry them.
     */
    public void setUserConfig(String areaID, String areaName, String roleID, String roleName) {
        try {
            Log.i(TAG, "setUserConfig: area_id=" + areaID + ";role_id=" + roleID + ";area_name=" + areaName + ";role_name=" + roleName);
            new SaveCharacterTask(areaID, areaName, roleID, roleName).execute();

            EventClientManager.getInstance(activity).setCaldazaRoleId(roleID);
            EventClientManager.getInstance(activity).setCaldazaRoleName(roleName);
            EventClientManager.getInstance(activity).setCaldazaAreaId(areaID);
            EventClientManager.getInstance(activity).setCaldazaAreaName(areaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The access token held by GameConfigManager is the only test, with no server check. An empty
     * or null token means logged out.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken());
    }

    /**
     * True once a post-login popup has run. While it is true, requestOverlayPermission does not
     * show the float button itself and only broadcasts.
     */
    private static boolean shouldShowFloatButton = false;

    /**
     * Fetches user info after authentication. On success the user is stored, the listener chain
     * gets the ids and token, the timer data is saved and the ad is rebuilt. On failure the user
     * is logged out and error 10000 is reported. isConfig is not read. The resets after execute
     * run as soon as it returns, independent of which listener method fires later.
     */
    private void handleLogin(boolean isConfig) {
        try {
            new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
                public void onSuccess(UserInfo userInfo) {
                    try {
                        GameConfigManager.getInstance().setUserInfo(userInfo);
                        if (userInfo != null) {
                            // The user info was just set, so these reads see the object passed to
                            // onSuccess.
                            String userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
                            String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
                            String accessToken = GameConfigManager.getInstance().getAccessToken();
                            mListener.onLoginSuccessful(userId, accountId, accessToken);

                            // Timer data is saved only when enabled. A disabled timer leaves any
                            // earlier saved timer data as it was.
                            if (userInfo.isEnableTimer()) {
                                FloatButtonTimerHelper.enableFloatButtonTimer(activity, userInfo.isEnableTimer());
                                FloatButtonTimerHelper.saveFloatButtonTimer(activity, new Gson().toJson(userInfo.getTimerData()));
                            }
                            clickLogout = false;
                            initAds();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // logout only acts when loginProcessDone is true, so a failure during the first
                // login sequence only reports the error.
                public void onFailure(Throwable t) {
                    logout(true);
                    mListener.onError(10000, "Unable to login to CaldaZa server");
                }

                // A server-side force logout clears the popup queue and removes or hides the gift
                // code, then shows the blocking dialog. The gift code is removed outright on
                // KitKat and older and only hidden on newer versions.
                @Override
                public void forceLogout() {
                    clickLogout = false;
                    isLogout = true;

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        CmdDashboard.getInstance().removeGC();
                    } else {
                        CmdDashboard.getInstance().hideGiftCode();
                    }

                    queuePopups.clear();
                    isLogoutClick = true;
                    showDialog();
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These resets and the gift-code removal run right after execute, regardless of the
        // outcome reported to the listener.
        clickLogout = false;
        isLogout = false;


        CmdDashboard.getInstance().removeGC();
    }

    /**
     * Takes the head of queuePopups and runs it, doing nothing on an empty queue. Most entries end
     * by showing something with no further call. The hello entry's after-hide callback calls
     * showPopup again, so the hello banner chains into the next queued popup.
     */
    public void showPopup() {
        if (queuePopups == null || queuePopups.isEmpty()) {
            return;
        }
        try {
            // The entry is removed before its switch runs, so a popup that throws is not retried.
            String popup = queuePopups.get(0);
            Log.d(TAG, "Show popup: " + popup);
            queuePopups.remove(0);
            switch (popup) {
                // Asks the main activity receiver to draw the float button. It has no effect while
                // the main activity is not resumed.
                case POPUP_FLOAT_BUTTON:
                    shouldShowFloatButton = true;
                    Intent intent = new Intent("com.caldaza.broadcast");
                    intent.putExtra("category", "float_button");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    break;
                case POPUP_ADS:
                    shouldShowFloatButton = true;
                    Log.d(TAG, "Show popup: 1");
                    if(popupAd == null){
                        Log.d(TAG, "Show popup: 2");
                        if(adStatus != StatusAd.AD_LOADING || adStatus != StatusAd.AD_OPENED)
                            popupAd.loadAd();
                    }
                    // Waits one second so that a load started at login has time to finish. Only an
                    // ad already in AD_LOADED is shown. Any other state drops the ad for this
                    // round without re-queueing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Show popup: 3");
                            // In validation mode, without overlay permission, the ad entry goes
                            // back on the queue and the ad is not shown. It runs only when
                            // showPopup is next called.
                            if(isValidationMode && !Utils.canDrawOverApp(activity)){
                                queuePopups.add(POPUP_ADS);
                                return;
                            }
                            Log.d(TAG, "Show popup: 4" + adStatus + " " +isLoggedIn());
                            if (isLoggedIn() && adStatus == StatusAd.AD_LOADED) {
                                Log.d(TAG, "Show popup: 5");
                                adStatus = StatusAd.AD_SHOWING;
                                popupAd.show();
                            }
                        }
                    }, 1000);
                    break;
                case POPUP_HELLO:
                    // With the usual value 1 from the login wrapper the hello shows for 4000 ms.
                    // Its callback marks the login sequence done and moves on to the next queued
                    // popup.
                    if (countShowHello < 2) {
                        showHello(activity, 4000, new Runnable() {
                            @Override
                            public void run() {
                                // This is the point from which logout is allowed for a normal
                                // login.
                                loginProcessDone = true;
                                showPopup();
                                Log.d(TAG, "showHello 3:");
                            }
                        });
                    }
                    break;
                case POPUP_LINK:
                    shouldShowFloatButton = true;
                    // The web popup is shown on the main activity's fragment manager, and
                    // "save_ads" is stored as true in preferences.
                    new CaldaZaDialogStartWebFragment(activity, true, true).show(activity.getFragmentManager(), "dialog webview");
                    // when appear pop up pop_link is true
                    Preference.save(activity, "save_ads", true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when an ad opens, by a broadcast, or when the main activity is destroyed. Cleared after
     * a payment or when a dashboard opens.
     */
    private boolean isShowAds = false;
    /**
     * True while a link, banner or web dialog is on screen. The resume handler then skips the
     * float button.
     */
    private boolean isShowPopupLink = false;

    /**
     * Builds a fresh ad with a listener that keeps adStatus in step and hides or shows the float
     * button around it, then starts loading. It runs from init, after config load and after login,
     * each time replacing popupAd.
     */
    private void initAds(){
        popupAd = new Ads(activity, new AdListener() {
            @Override
            public void onAdClosed() {
                // The float button comes back after the ad closes, if the config allows the logo.
                adStatus = StatusAd.AD_CLOSED;
                try {
                    CaldaZaHelper.showNotiFloatButton(GameConfigManager.getInstance().getGameConfig().getEx());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "onAdOpened ");
                // AD_OPENED also keeps the resume handler from showing the float button while the
                // ad covers the screen.
                adStatus = StatusAd.AD_OPENED;
                CaldaZaHelper.hideNotiFloatButton();
                isShowAds = true;
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Ads loaded!");
                adStatus = StatusAd.AD_LOADED;
            }

            @Override
            public void onAdLoadedError(int errorCode, String errStr) {
                Log.d(TAG, "Load ad error: " + errStr);
                adStatus = StatusAd.AD_ERROR;
            }

            @Override
            public void onClickBanners(int position) {
                Log.d(TAG, "onClickBanners " + position);
                // Hides the float button two seconds after a banner click, by which time the
                // click's target screen is expected to be up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideNotiFloatButton();
                    }
                }, 2000);
            }
        });
        popupAd.loadAd();
    }

    /**
     * Wraps the game's listener so that SDK work runs first and then the call is forwarded. Login
     * success registers the push token, tags analytics with the user id, queues and starts the
     * post-login popups and tracks the login. Payment success converts the price and tracks
     * revenue. Form close and logout are forwarded unchanged.
     */
    public void setCaldaZaListener(final CaldaZaListener listener) {
        mListener = new CaldaZaListener() {
            @Override
            public void onLoginSuccessful(String id, String accountId, String accessToken) {
                try {
                    // The token is registered with the server only when both the stored FCM key
                    // and the user id are non-empty.
                    String fcm_key = Preference.getString(applicationContext, "save_fcm_key");
                    if (!TextUtils.isEmpty(fcm_key) && !TextUtils.isEmpty(id)) {
                        new RegisterTokenAndTask(id, fcm_key).execute();
                    }
                    try {
                        AppsFlyerLib.getInstance().setCustomerUserId(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reset each login so that the hello popup passes its < 2 check once per
                    // session.
                    countShowHello = 1;
                    if (id != null) {
                        AdsManager.setUserId(id);
                        EventClientManager.getInstance(getApplicationContext());
                        EventClientManager.setUserId(id);
                    }
                    // Broadcasts dashboard_close to dismiss the login form. Its queued entry is
                    // wiped by the clear just below.
                    close(false);
                    Log.d(TAG, "isHaveDeeplink " + isHaveDeepLink);
                    // The queue is rebuilt from scratch: hello first, then either the deep link
                    // handling or one config-driven popup.
                    queuePopups.clear();
                    queuePopups.add(POPUP_HELLO);
                    // With a pending deep link, no link, ad or float popup is queued. After two
                    // seconds the stored link is replayed through setDeepLink, now with a
                    // logged-in user.
                    if (isHaveDeepLink) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setDeepLink(intentDeepLink);
                            }
                        }, 2000);
                    } else {
                        // The three conditions are exclusive. The mob popup wins; ads are queued
                        // only without it; the float button only when neither is configured. With
                        // both on, only POPUP_LINK is queued.
                        if (GameConfigManager.getInstance().getMobPopup().is_show()) {
                            queuePopups.add(POPUP_LINK);
                        }
                        if (GameConfigManager.getInstance().getShow_qc() && !GameConfigManager.getInstance().getMobPopup().is_show()) {
                            queuePopups.add(POPUP_ADS);
                        }

                        if (!GameConfigManager.getInstance().getMobPopup().is_show() && !GameConfigManager.getInstance().getShow_qc()) {
                            queuePopups.add(POPUP_FLOAT_BUTTON);
                        }
                    }

                    // MobPopup: show here
                    showPopup();

                    try {
                        FunTrackingUtil.getInstance().trackLoginSuccess(activity);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EventClientManager.getInstance(getApplicationContext()).saveEventClient("start", "af_login", null);
                            }
                        }).start();
                    } catch (Exception e) {
                    }

                    // The game's own callback runs last, after the SDK has set up its popups. If
                    // anything above throws, the game gets onError(-1, message) instead.
                    listener.onLoginSuccessful(id, accountId, accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onPaySuccessful(String userId, final String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                try {
                    // The platform price is treated as hundredths: "1999" gives 19.99 as
                    // af_revenue. A non-numeric price throws, skips tracking, and still reaches
                    // the forward call below.
                    double real_amount = Double.parseDouble(platformPrice) * 0.01;
                    final HashMap<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", real_amount);
                    eventValue.put("af_content_type", "category_rev");
                    eventValue.put("af_content_id", "123456");
                    eventValue.put("af_currency", "USD");
                    eventValue.put("af_order_id", orderId);

                    FunTrackingUtil.getInstance().trackPaymentSuccess(activity, eventValue);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The game is told of the payment even when tracking failed above.
                listener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);

                isShowAds = false;
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged here. The game's listener onError is not called from this
                // method.
                try {
                    Log.d(TAG, "onError CaldaZaListener: " + message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoginFormClose() {
                listener.onLoginFormClose();
            }

            @Override
            public void onLogoutSucessful(String id) {
                listener.onLogoutSucessful(id);
            }
        };
    }

    /**
     * The config's session length in minutes, in milliseconds. For example, 5 gives 5 × 60 × 1000
     * = 300000. A length of 0 falls back to 600000 ms (10 minutes). A missing config throws.
     */
    public long getTimeLiveSession() {
        long value = GameConfigManager.getInstance().getGameConfig().getTimeSession() * 60L * 1000L;
        if (value == 0) {
            return 60 * 10 * 1000L;
        } else {
            return value;
        }
    }

    /**
     * Permission results are handed straight to CmdDashboard, which issued the requests.
     */
    public void onRequestPermissionsResult(Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        CmdDashboard.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * Set when a stored deep link is waiting. It makes the config fetch call login, and makes the
     * login wrapper replay the link instead of queueing popups.
     */
    private boolean isHaveDeepLink;
    /**
     * Kept so that the login wrapper can replay the link after login.
     */
    private Intent intentDeepLink;

    /**
     * Handles the deep link stored in the "deep_link" preference. The intent is only kept for a
     * later replay. With no config it fetches one, and with no login it starts login. Once both
     * are ready it parses the link and opens the dashboard, a banner, a URL or the dashboard item
     * with id 4, then clears the stored link.
     */
    public void setDeepLink(Intent intent) {
        Log.e("setupDeepLink", "setDeepLink");
        intentDeepLink = intent;
        try {
            // The link text comes from preferences, not from the intent. An empty value ends the
            // call without marking a pending link.
            String deepLink = Preference.getString(activity, "deep_link");
            if (TextUtils.isEmpty(deepLink)) {
                return;
            }
            isHaveDeepLink = true;
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            Log.d(TAG, "deepLink " + deepLink);
            // The login wrapper replays the link after success, so it is parsed on the second
            // pass.
            if (!isLoggedIn()) {
                login(deepLink);
            } else {
                String[] splitString = deepLink.split("\\?param=");
                String eventDeepLink = splitString[0];
                String result = splitString[1];

                Gson gs = new Gson();
                hideNotiFloatButton();
                // Backslashes are removed before parsing, so escaped quotes in the stored JSON
                // become plain quotes.
                ItemDeepLink itemDeepLink = gs.fromJson(result.replace("\\", ""), ItemDeepLink.class);
                switch (eventDeepLink) {
                    case "gsas://notify_db":
                        // show Dashboard
                        showDashboard(activity, Constants.BASE_URL_DOMAIN + itemDeepLink.getUrlDeepLink());
                        break;
                    case "gsas://notify_banner":
                        // show Banner in form DEEP LINK
                        showBanner(activity, itemDeepLink.getUrlBanner(), itemDeepLink.getUrlDeepLink(), itemDeepLink.getTypeLink());
                        break;
                    case "gsas://notify_url":
                        // open link
                        if (!TextUtils.isEmpty(itemDeepLink.getTypeLink()) && TextUtils.equals(itemDeepLink.getTypeLink(), "webview"))
                            customUrl(itemDeepLink.getUrlDeepLink());
                        else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(itemDeepLink.getUrlDeepLink()));
                            activity.startActivity(i);
                            hideNotiFloatButton();
                            isShowPopupLink = false;
                        }
                        break;
                    case "gsas://notify_ge":
                        // Opens the dashboard on the menu entry with id 4.
                        openDashboardById(4);
                        break;
                }
                // Cleared only after a successful dispatch, so an exception above leaves the link
                // to be tried again.
                isHaveDeepLink = false;
                Preference.remove(activity, "deep_link");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a web dialog for the given URL, marks a popup link as showing and hides the float
     * button. On dismiss, only when the button is not hidden and the dashboard is enabled, the
     * flag is cleared and the button is broadcast back.
     */
    private void showDashboard(Activity activity, String typeShow) {
        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            CaldaZaDialogWebviewFragment bannerDialogFragment = new CaldaZaDialogWebviewFragment(activity, "", typeShow);
            bannerDialogFragment.show(fragmentManager, "dialog webview");
            isShowPopupLink = true;
            hideNotiFloatButton();
            bannerDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // When the condition fails, isShowPopupLink stays true after dismiss, so the
                    // resume handler keeps skipping the float button until something else clears
                    // it.
                    if (Preference.getBoolean(activity, "shared_pref_hide_float_button", true) && Utils.isDashboardEnabled(activity)) {
                        Preference.remove(activity, "shared_pref_show_dashboard");
                        isShowPopupLink = false;
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a banner dialog for the deep link. Unlike showDashboard, its dismiss always clears the
     * popup-link flag and broadcasts the float button.
     */
    private void showBanner(Activity activity, String banner, String stringValue, String typeLink) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        BannerDialogFragment bannerDialogFragment = BannerDialogFragment.newInstance(banner, stringValue, typeLink);
        bannerDialogFragment.show(fragmentManager, null);
        hideNotiFloatButton();
        bannerDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Preference.getBoolean(activity, "shared_pref_hide_float_button", true) && Utils.isDashboardEnabled(activity)) {
                    Preference.remove(activity, "shared_pref_show_dashboard");
                }
                isShowPopupLink = false;
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "float_button");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        // Set after the listener is attached. The dialog transaction is not committed
        // synchronously, so the flag is in place before the dialog can be dismissed.
        isShowPopupLink = true;
    }

    // open Dashboard
    public void dashboardNew() {
        // Opens the new dashboard dialog on the visible menu item with the lowest priority value,
        // for a logged-in user. Items with ids 1, 4, 6 or 8 pass their submenu as JSON, while ids
        // 0, 2, 3, 5 and 7 pass an empty string. ID_PRIORITY -1 means no specific entry was asked
        // for.
        if (!isLoggedIn()) {
            Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
        } else {
            isShowAds = false;
            try {
                CaldaZaDashboardNewDialog dashboardDialog = new CaldaZaDashboardNewDialog();
                FragmentManager fm = activity.getFragmentManager();
                Bundle bundle = new Bundle();
                ArrayList<MobMenuItem> listMenuItem = GameConfigManager.getInstance().getMobMenu().getMenuItems();
                // Null only when the menu list itself failed. The getIconActive call below would
                // then throw and end in the catch.
                MobMenuItem mobMenu = getItemByPriority(listMenuItem);
                String stringValue = "";
                if (mobMenu != null) {
                    switch (mobMenu.getId()) {
                        case 1:
                        case 4:
                        case 6:
                        case 8:
                            stringValue = new Gson().toJson(mobMenu.getSubMenu());
                            break;
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                            break;
                    }
                }
                Log.d(TAG, "data : " + stringValue);
                bundle.putString(CaldaZaDashboardNewDialog.KEY_DATA, stringValue);
                bundle.putString(CaldaZaDashboardNewDialog.KEY_ICON, mobMenu.getIconActive());
                bundle.putInt(CaldaZaDashboardNewDialog.KEY_ID, mobMenu.getId());
                bundle.putBoolean(CaldaZaDashboardNewDialog.KEY_SHOW, mobMenu.isShow());
                bundle.putInt(CaldaZaDashboardNewDialog.ID_PRIORITY, -1);
                dashboardDialog.setArguments(bundle);
                // An empty transaction is added to the back stack before the dialog shows.
                fm.beginTransaction().addToBackStack("stack").commitAllowingStateLoss();
                dashboardDialog.show(fm, "Dashboard Fragment");
                dashboardDialog.setEventListener(new CaldaZaDashboardNewDialog.EventListener() {
                    @Override
                    public void onDismissDashboard() {
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                });
                // The shake sensor is stopped while the dashboard is open, so a shake cannot bring
                // the float button back over it.
                getInstance().unRegisterSensor();
                GameConfigManager.getInstance().getGameConfig();
                if (CaldaZaHelper.isShowingNotiFloatButton()) {
                    hideNotiFloatButton();
                }
            } catch (Exception e) {
                Log.e(TAG, "onClick Error");
                e.printStackTrace();
            }
        }
    }

    // open Dashboard by ID
    public void openDashboardById(int id_item) {
        // Opens the dashboard on the menu item with id 4 and passes id_item as the priority entry
        // to show. If several items have id 4, the last one wins. If none has id 4, stringValue
        // stays empty and no dialog opens.
        if (!isLoggedIn()) {
            Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
        } else {
            isShowAds = false;
            try {
                CaldaZaDashboardNewDialog dashboardDialog = new CaldaZaDashboardNewDialog();
                FragmentManager fm = activity.getFragmentManager();
                Bundle bundle = new Bundle();
                ArrayList<MobMenuItem> listMenuItem = GameConfigManager.getInstance().getMobMenu().getMenuItems();
                MobMenuItem mobMenu = new MobMenuItem();
                String stringValue = "";
                // Only id 4 is acted on. The other cases break without doing anything.
                for (MobMenuItem item : listMenuItem) {
                    switch (item.getId()) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            break;
                        case 4:
                            mobMenu = item;
                            stringValue = new Gson().toJson(mobMenu.getSubMenu());
                            break;
                        case 5:
                            break;
                        case 6:
                            break;
                        case 7:
                            break;
                        case 8:
                            break;
                    }
                }
                // Acts as the "item found" test, since stringValue is only set in the id 4 case.
                if (stringValue != null && !stringValue.equals("")) {
                    Log.d(TAG, "data : " + stringValue);
                    bundle.putString(CaldaZaDashboardNewDialog.KEY_DATA, stringValue);
                    bundle.putString(CaldaZaDashboardNewDialog.KEY_ICON, mobMenu.getIconActive());
                    bundle.putInt(CaldaZaDashboardNewDialog.KEY_ID, mobMenu.getId());
                    bundle.putBoolean(CaldaZaDashboardNewDialog.KEY_SHOW, mobMenu.isShow());
                    bundle.putInt(CaldaZaDashboardNewDialog.ID_PRIORITY, id_item);
                    dashboardDialog.setArguments(bundle);
                    fm.beginTransaction().addToBackStack("stack").commitAllowingStateLoss();
                    dashboardDialog.show(fm, "Dashboard Fragment");
                    dashboardDialog.setEventListener(new CaldaZaDashboardNewDialog.EventListener() {
                        @Override
                        public void onDismissDashboard() {
                            Intent intent = new Intent("com.caldaza.broadcast");
                            intent.putExtra("category", "float_button");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    });
                    getInstance().unRegisterSensor();
                    GameConfigManager.getInstance().getGameConfig();
                    if (CaldaZaHelper.isShowingNotiFloatButton()) {
                        hideNotiFloatButton();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onClick Error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the visible item with the lowest priority value; ties keep the earliest. For
     * example, with priorities [3 hidden, 5, 2, 2], the first pass picks 5 and the second replaces
     * it with the first 2. With no visible item, an empty new MobMenuItem is returned. A null list
     * returns null.
     */
    private MobMenuItem getItemByPriority(ArrayList<MobMenuItem> list) {
        try {
            MobMenuItem mobMenu = new MobMenuItem();
            int priority = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isShow()) {
                    priority = list.get(i).getPriority();
                    mobMenu = list.get(i);
                    break;
                }
            }

            // Starts from the first visible item's priority, so hidden items never lower the bar.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isShow() && list.get(i).getPriority() < priority) {
                    priority = list.get(i).getPriority();
                    mobMenu = list.get(i);
                }
            }
            return mobMenu;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports locked when the keyguard is up, or else when the screen is not interactive:
     * isInteractive from KitKat Watch on, isScreenOn before.
     */
    private boolean isPhoneIsLockedOrNot(Context context) {
        final KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked;
        if (!myKM.isKeyguardLocked()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isLocked = !powerManager.isInteractive();
            }
            else {
                isLocked = !powerManager.isScreenOn();
            }
        }
        else {
            isLocked = true;
        }
        Log.d(TAG, "isLocked : " + isLocked);
        return isLocked;
    }

    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private boolean accelerometerPresent;
    private float mAccel;
    /**
     * Starts at standard gravity so that the first sensor event compares against a device at rest.
     */
    private float mAccelCurrent = SensorManager.GRAVITY_EARTH;


    /**
     * Listens at the normal sensor delay, and only when init found an accelerometer.
     */
    public void registerSensor() {
        try {
            if (accelerometerPresent) {
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the listener from every sensor it was on.
     */
    public void unRegisterSensor() {
        try {
            if (accelerometerPresent) {
                sensorManager.unregisterListener(accelerometerListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first notification for each id in the original order and drops the later ones. For
     * example, ids [3, 1, 3, 2] become [3, 1, 2]. The given list is changed in place and also
     * returned.
     */
    private ArrayList<NtfModel> removeDuplicateWithOrder(ArrayList<NtfModel> list) {
        Set<Integer> set = new HashSet<>();
        List<NtfModel> newList = new ArrayList<>();
        for (Iterator<NtfModel> iterator = list.iterator(); iterator.hasNext(); ) {
            NtfModel element = iterator.next();
            if (set.add(element.getId())) {
                newList.add(element);
            }
        }
        list.clear();
        list.addAll(newList);
        return list;
    }

    /**
     * Fetches the pre-login game config, cancelling any fetch still in flight first so that only
     * the newest result is applied. Success stores the config and its extras, may enter validation
     * mode, rebuilds the ad and then continues the pending login. A null game or a failure shows
     * the retry dialog.
     */
    private void getGameInfoRemote() {
        try {
            if (mGetInfoBeforeAuthenTask != null && !mGetInfoBeforeAuthenTask.isCancelled()) {
                mGetInfoBeforeAuthenTask.cancel(true);
            }
            mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
                @Override
                public void onSuccess(Game game, boolean isValidation) {
                    if (game != null) {
                        // Kept in ex for the float button calls that run without a config lookup.
                        ex = game.getEx();
                    }
                    // Validation mode is only ever switched on here. When on, the overlay
                    // permission is requested right away.
                    if(isValidation == true){
                        isValidationMode = true;
                        Log.e("THAM DINH CONFIG:", "" + isValidation);
                        requestOverlayPermission(activity);
                    }
                    // A null game still runs the validation branch above before the retry dialog.
                    if (game == null) {
                        onGetGameInfoRemoteFailed();
                    } else {
                        GameConfigManager.getInstance().setGameConfig(game);
                        initAds();
                        // With a stored token, the user info is fetched again (auto-login).
                        // Without one, login is only continued when a deep link is waiting.
                        if (isLoggedIn()) {
                            Log.d(TAG, "AutoLogin go here");
                            handleLogin(true);
                        } else if (isHaveDeepLink) {
                            login();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    onGetGameInfoRemoteFailed();
                }
            });
            mGetInfoBeforeAuthenTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog. Retry runs the fetch again, which can lead back to this
     * dialog. Exit sends the user to the home screen without finishing any activity.
     */
    private void onGetGameInfoRemoteFailed() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(Utils.getContextThemeWrapper(activity));
            dialog.setCancelable(false);
            dialog.setMessage(Res.string(activity, R.string.unable_to_connect));
            dialog.setPositiveButton(Res.string(activity, R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getGameInfoRemote();
                }
            });
            dialog.setNegativeButton(Res.string(activity, R.string.exit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(homeIntent);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds fresh notices to the stored list and starts, or extends, the scroll. Nothing happens
     * while the hello banner shows. The run repeats size - 1 times after the first item, so three
     * notices play three items.
     */
    public void showTextScroll(ArrayList<IngameNoti> listNoti) {
        if (isShowingHello) {
            return;
        }
        // On an empty stored list, the field takes the given list object itself rather than
        // copying it.
        if (this.listNoti.size() == 0) {
            this.listNoti = listNoti;
        } else {
            this.listNoti.addAll(listNoti);
        }

        // The repeat count comes from this call's list alone, not from the merged field.
        showTextScroll(activity, listNoti.size() - 1, listNoti);
    }

    private ArrayList<IngameNoti> listNoti = new ArrayList<>();

    /**
     * On the UI thread, builds the notice strip at four-fifths of the content width. While a
     * scroll is running, the new notices are only appended as hidden TextViews. Otherwise the
     * views are reset, the strip is attached to the content frame, and the first item starts from
     * just past the right edge.
     */
    public void showTextScroll(Activity activity, final int repeat, final ArrayList<IngameNoti> listNoti) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup viewGroup = activity.findViewById(android.R.id.content);
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    // Inflated on first use only. Later calls reuse the view removed by
                    // hideTextScroll or removeViewNotice.
                    if (viewNotice == null) {
                        viewNotice = inflater.inflate(R.layout.layout_notice, null);
                    }
                    // The strip width is set once, from the content width at that moment. A later
                    // size change keeps the first width.
                    if (scrollTextLayout == null) {
                        scrollTextLayout = (FrameLayout) viewNotice.findViewById(R.id.layoutNotiIngame);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollTextLayout.getLayoutParams();
                        // Integer maths: for a content width of 1203 px, (1203 / 5) × 4 = 960 px.
                        params.width = (viewGroup.getWidth() / 5) * 4;
                        Log.i("Layout Width", params.width + " | ScreenWidth: " + viewGroup.getWidth());
                    }
                    TextView txtNoti = (TextView) viewNotice.findViewById(R.id.txt_notice);
                    Rect rect = new Rect();
                    TextPaint textPaint = txtNoti.getPaint();

                    long widthLayout = (viewGroup.getWidth() / 5) * 4;
                    // An active run keeps its own index and repeat counters, and the new views
                    // only get appended.
                    if (isScrollingText) {
                        initScrollView(listNoti, textPaint, rect, scrollTextLayout);
                    } else {
                        textViews = new ArrayList<>();
                        scrollAnimIndex = 0;
                        scrollAnimRepeatCount = 0;
                        initScrollView(listNoti, textPaint, rect, scrollTextLayout);
                        viewGroup.addView(viewNotice);
                        // Starts at four-fifths plus one-tenth of the content width. For 1200 px
                        // that is 960 + 120 = 1080, just past the strip's right edge.
                        int startPoint = (viewGroup.getWidth() / 5) * 4 + (viewGroup.getWidth() / 10);
                        startScrollingText(listNoti, textViews.get(scrollAnimIndex), widthLayout, startPoint, repeat);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the notice view off the main activity's content frame, if it was ever inflated. The
     * scroll state flags are left unchanged.
     */
    private void removeViewNotice(){
        try {
            ViewGroup viewGroup = activity.findViewById(android.R.id.content);
            if(viewNotice != null){
                viewGroup.removeView(viewNotice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the notice strip only while a scroll is marked running, and then clears that flag.
     * With animation, the slide-out is started and the view is removed in the same step, so the
     * view is taken off immediately rather than at the animation's end.
     */
    public void hideTextScroll(final Activity activity, boolean isAnimation) {
        try {
            Log.e("HERE", " Hiding");
            final ViewGroup viewGroup = activity.findViewById(android.R.id.content);
            if (isScrollingText) {
                if (isAnimation) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            if (viewNotice != null) {
                                viewNotice.startAnimation(animation);
                                viewGroup.removeView(viewNotice);
                            }
                        }
                    });
                } else {
                    try {
                        if (viewNotice != null) {
                            viewGroup.removeView(viewNotice);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isScrollingText = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one single-line TextView per notice from its HTML text and adds each, hidden, to the
     * strip and to textViews. startScrollingText later shows them one at a time in list order.
     * Type 1 notices ask before opening their link in a browser; type 2 notices open it in an
     * in-game dialog.
     */
    private void initScrollView(final ArrayList<IngameNoti> listNoti, Paint textPaint, Rect rect, FrameLayout scrollTextLayout) {
        try {
            for (int i = 0; i < listNoti.size(); i++) {
                final IngameNoti itemNoti = listNoti.get(i);
                Spanned sp = Html.fromHtml(listNoti.get(i).getText());

                TextView textView = new TextView(activity);
                textPaint.getTextBounds(String.valueOf(sp), 0, sp.length(), rect);

                float textWidth = rect.width();

                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                // Tablets get 17 sp text and phones 11 sp.
                if (DeviceUtils.isTablet(activity)) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                } else {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                textView.setLayoutParams(params);
                textView.setText(sp);
                if (listNoti.get(i).getText().contains("ffffff")) {
                    textView.setTextColor(Color.WHITE);
                }
                // Types other than 1 and 2 get no click handler and only scroll.
                switch (listNoti.get(i).getType()) {
                    case 1: // open browser
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The confirm dialog opens the link with ACTION_VIEW. No still
                                    // lets the dialog close itself.
                                    AlertDialog.Builder builter = new AlertDialog.Builder(activity);
                                    builter.setMessage(R.string.open_with_browser)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(itemNoti.getLink()));
                                            activity.startActivity(i);
                                        }
                                    })
                                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            builter.create().dismiss();
                                        }
                                    });
                                    builter.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    });
                                    builter.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case 2: // open fragment

                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String url = itemNoti.getLink();
                                    if (isShowingHello) {
                                        Log.d(TAG, "showingHello");
                                        return;
                                    }
                                    if (url == null || url.equals("")) {
                                        Log.d(TAG, "url null");
                                    } else {
                                        FragmentManager fragmentManager = activity.getFragmentManager();
                                        // Only one in-game dialog is added at a time. When a
                                        // fragment with this tag already exists, the tap does
                                        // nothing.
                                        DialogInGameFragment dialog = (DialogInGameFragment) fragmentManager.findFragmentByTag("tag_fragment");
                                        if (dialog == null) {
                                            dialog = new DialogInGameFragment(new MUrl(url, false));
                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    if (Preference.getBoolean(activity, "shared_pref_hide_float_button", true) && Utils.isDashboardEnabled(activity))
                                                        Preference.remove(activity, "shared_pref_show_dashboard");

                                                }
                                            });
                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.add(dialog, "tag_fragment");
                                            ft.commitAllowingStateLoss();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                }
                // The position in textViews is what startScrollingText indexes by its repeat
                // counter, so views must be added in list order.
                textViews.add(textView);
                scrollTextLayout.addView(textView);
                textView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts runs for the current scroll sequence. startScrollingText increments it and uses it as
     * the index of the next TextView.
     */
    private int scrollAnimIndex = 0;
    private int scrollAnimRepeatCount = 0;
    /**
     * True from the first run of a sequence until hideTextScroll. While true, new notices are
     * appended instead of starting a new strip.
     */
    private boolean isScrollingText = false;
    /**
     * Wall-clock start and length of the current item's run, used by the resume handler to seek
     * back into the animation.
     */
    private long startPointOfOneScrollingTextNow = 0;
    private long durationOfOneScrollingTextNow = 0;

    /**
     * Slides one TextView from startPoint to just off the left edge at constant speed. When it
     * ends it hides that view and starts the next one while the run count is at most repeat; after
     * that it removes the strip and clears the lists. For example, with three notices and repeat
     * 2, the runs show views 0, 1 and 2, and the counter reaching 3 ends the sequence.
     */
    private void startScrollingText(final ArrayList<IngameNoti> listNoti, final TextView tv, final long widthLayout, final float startPoint, final int repeat) {
        try {
            scrollAnimRepeatCount++;
            if (!isScrollingText) {
                // if this is an open new scrollingText, not continue another round of this
                isScrollingText = true;
            }
            tv.setVisibility(View.VISIBLE);
            tv.setX(startPoint);
            float scale = 1f;
            try {
                // Scale the speed by screen density
                scale = activity.getResources().getDisplayMetrics().density;
                // Speed is normalised to a density of 3: density 3 gives a factor of 1 and density
                // 2 gives 1.5, so text moves at a similar physical speed on each screen.
                scale = 3 / scale;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The layout params are wrap-content, so the text's width is measured
            tv.measure(0, 0);
            //This duration will set speed of scrolling text
            long duration = (long) ((widthLayout + tv.getMeasuredWidth()) * 6 * scale);
            // For example, a 960 px strip and a 500 px text at density 3 give (960 + 500) × 6 × 1
            // = 8760 ms.
            durationOfOneScrollingTextNow = duration; // save duration to use it later
            // Animates only the end value. The start is the x already set from startPoint.
            scrollTextAnimation = ObjectAnimator.ofFloat(tv, "x", -tv.getMeasuredWidth());
            scrollTextAnimation.setDuration(duration);
            scrollTextAnimation.setInterpolator(new LinearInterpolator());
            scrollTextAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    super.onAnimationEnd(animation);

                    try {
                        tv.setVisibility(View.GONE);

                        // The counter was already raised for this run, so it is the index of the
                        // next view.
                        if (scrollAnimRepeatCount <= repeat) {
                            startScrollingText(listNoti, textViews.get(scrollAnimRepeatCount), widthLayout, startPoint, repeat);
                            Log.e("Scroll", "1");
                        } else {
                            // The given list and the shared textViews are emptied and the counter
                            // is reset. The next notice batch then starts a fresh strip.
                            hideTextScroll(activity, true);
                            listNoti.removeAll(listNoti);
                            textViews.removeAll(textViews);
                            scrollAnimRepeatCount = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Stored just before start so that the resume handler's elapsed time matches this run.
            startPointOfOneScrollingTextNow = System.currentTimeMillis();
            scrollTextAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show Hello popup
     *
     * @param activity
     */
    public void showHello(final Activity activity) {
        // Uses the 3000 ms default and no follow-up action, so the banner hides after 3500 ms.
        showHello(activity, DEFAULT_HELLO_TIMEOUT, null);
    }

    /**
     * Shows a "hello, <username>" banner at the top of the activity's content and schedules its
     * removal. The removal is posted at duration + 500 ms on a Handler made on the calling thread,
     * which therefore needs a Looper; 4000 gives 4500 ms. The optional runnable runs right after
     * the hide starts. A second call while a banner shows returns at once without scheduling
     * anything.
     */
    public void showHello(final Activity activity, final long duration, final Runnable afterHideRunnable) {
        if (activity == null) {
            return;
        }
        try {
            if (isShowingHello) {
                return;
            }
            // Needs the logged-in user's info. Without it the outer catch logs the exception, and
            // the hide is still scheduled.
            final String contentView = GameConfigManager.getInstance().getUserInfo().getUser().getUserName();
            Log.i(TAG, "showHello:" + contentView);
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("InflateParams")
                @Override
                public void run() {
                    try {
                        Utils.hideLoading();
                        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        helloView = inflater.inflate(R.layout.layout_processing, null);
                        TextView txtNoti = (TextView) helloView.findViewById(R.id.txt_status);
                        txtNoti.setText(Res.string(activity, R.string.hello) + ", " + contentView);
                        viewGroup.addView(helloView);
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_in);
                        helloView.startAnimation(animation);
                        // Set on the UI thread after the view is added, so a check from another
                        // thread just after the post may still see false.
                        isShowingHello = true;
                        countShowHello++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideHello(activity, true);
                    if (afterHideRunnable != null) {
                        afterHideRunnable.run();
                    }
                }
            }, duration + 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the hello view, sliding it out first when animated.
     */
    public void hideHello(final Activity activity, boolean animated) {
        // Cleared at once, before the slide-out finishes, so blocked calls such as payment work
        // again right away.
        isShowingHello = false;
        // The second increment per banner is what keeps the hello popup from passing its < 2 check
        // again in the same session.
        countShowHello++;
        if (animated) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The view is removed only after the slide-out ends, so it stays
                                // visible during the animation.
                                ViewGroup viewGroup = activity.findViewById(android.R.id.content);
                                viewGroup.removeView(helloView);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        helloView.startAnimation(animation);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ViewGroup viewGroup = activity.findViewById(android.R.id.content);
                viewGroup.removeView(helloView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only in validation mode with a non-null activity. Without permission, the explanation
     * dialog is shown once at a time. With permission, the float button is shown directly while in
     * foreground (unless a popup already handled it), and a float_button broadcast is sent in both
     * cases.
     */
    private void requestOverlayPermission(Activity activity) {
        try {
            Log.i(TAG, "Minh Le : requestOverlayPermission");
            if (activity == null || !isValidationMode)
                return;
            // didShowPermissionDialog keeps repeated resumes from stacking several copies of the
            // dialog.
            if (!isGrantedPermission(activity)) {
                if (!CaldaZaHelper.didShowPermissionDialog) {
                    showDialogRequestOverlayPermission();
                    FunTrackingUtil.getInstance().trackEvent(activity, "start_permission", null);
                }
            } else {
                Log.i(TAG, "requestOverlayPermission " + isInForeground() + "," + !shouldShowFloatButton);
                if (isInForeground() && !shouldShowFloatButton) {
                    Log.i(TAG, "devnam : requestOverlayPermission");
                    showNotiFloatButton(ex);
                }
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "float_button");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Explains why overlay permission is needed and, on Yes, opens the system overlay setting for
     * this package. Android O and later also get an app-op watcher that sets canDraw as soon as
     * the permission is granted. The result returns through onActivityResult with code 999.
     */
    private void showDialogRequestOverlayPermission() {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            final String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
            builder.setTitle(activity.getString(R.string.attention_overlay))
                    .setMessage(String.format(activity.getString(R.string.overlay_message), appName))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        public void onClick(DialogInterface dialog, int which) {
                            // Refreshed before leaving for settings, so a grant made earlier is
                            // picked up even if the watcher never fires.
                            canDraw = Settings.canDrawOverlays(activity);
                            FunTrackingUtil.getInstance().trackClickOverlayPermission(activity);
                            Intent intent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                                // The watcher of an earlier tap is stopped before the new one starts
                                if (onOpChangedListener != null) {
                                    appOpsManager.stopWatchingMode(onOpChangedListener);
                                }
                                onOpChangedListener = new AppOpsManager.OnOpChangedListener() {
                                    @Override
                                    public void onOpChanged(String op, String opPackageName) {
                                        String packageName = activity.getPackageName();
                                        // The watcher fires for many packages and ops; only this
                                        // package and the overlay op set the flag.
                                        if (packageName.equals(opPackageName) && "android:system_alert_window".equals(op)) {
                                            canDraw = true;
                                        }
                                    }
                                };
                                appOpsManager.startWatchingMode("android:system_alert_window", null, onOpChangedListener);
                            }
                            // Below Android M, intent stays null.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                            }
                            dialog.dismiss();
                            // Reset on tap, so that a later resume or result can show the dialog
                            // again if permission is still missing.
                            CaldaZaHelper.didShowPermissionDialog = false;
                            activity.startActivityForResult(intent, 999);
                        }
                    }).setCancelable(false)
                    .setIcon(activity.getApplicationInfo().icon)
                    .show();
            // Set right after show, so the flag is true while the dialog waits for a tap.
            CaldaZaHelper.didShowPermissionDialog = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to CaldaZaHelper, which owns the button.
     */
    public void hideNotiFloatButton() {
        CaldaZaHelper.hideNotiFloatButton();
    }

    /**
     * Skips when the button is already visible, and shows it only when the config's extras allow
     * the logo. A null ex throws to the caller's catch.
     */
    private void showNotiFloatButton(Game.Ex ex) {
        if (CaldaZaHelper.isShowingNotiFloatButton()) {
            return;
        }
        if (ex.isShowLogo()) {
            CaldaZaHelper.showNotiFloatButton(ex);
        }
    }

    /**
     * The config extras from the last successful fetch, used by the paths that show the button
     * without reading the config.
     */
    private Game.Ex ex;
    /**
     * Static and only ever set to true. It gates the overlay permission requests and the ad
     * re-queue check.
     */
    public static boolean isValidationMode = false;
    /**
     * Below Android M, always true. From M to N_MR1, Settings.canDrawOverlays is asked directly.
     * From O on, the cached canDraw is returned, since the watcher and dialog keep it current. The
     * context is only used in the M to N_MR1 range.
     */
    public boolean isGrantedPermission(Context context) {
        boolean canDrawCheck = false;
        boolean canDrawCheckMarsmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canDrawCheck = canDraw;
        } else canDrawCheck = canDrawCheckMarsmallow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            canDrawCheck = Settings.canDrawOverlays(context);
        }
        return canDrawCheck;
    }

    /**
     * Persisted in preferences, so the flag lasts across process restarts until the next pause or
     * resume.
     */
    private void changeInForegroundStatus(boolean isInForeground) {
        Preference.save(activity, "isInForeground", isInForeground);
    }

    /**
     * Defaults to true when never saved. A failing read returns false.
     */
    private boolean isInForeground() {
        try {
            return Preference.getBoolean(activity, "isInForeground", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For a logged-in user only: marks the login sequence done so that logout is not skipped,
     * hides the button, logs out, and shows a non-cancelable dialog whose OK ends the process.
     * With no token the call does nothing.
     */
    public void showDialog() {
        if (isLoggedIn()) {
            try {
                // Without this, logout would return early during the hello and popup sequence.
                loginProcessDone = true;
                hideNotiFloatButton();
                logout();
                final Dialog myDialog = new Dialog(CaldaZaSDK.activity);
                myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                myDialog.setContentView(R.layout.dialog_force_logout);
                myDialog.setCancelable(false);
                TextView txtTitle = (TextView) myDialog.findViewById(R.id.tv_title);
                txtTitle.setText(Res.string(CaldaZaSDK.activity, R.string.title_force_logout));
                TextView btnOK = myDialog.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The only way out of the dialog is ending the whole process.
                        System.gc();
                        System.exit(0);
                    }
                });
                myDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries to launch the Facebook app, and if that throws, offers a dialog that opens its store
     * page. In both cases it then tries to show the Facebook share dialog with the bitmap as a
     * single photo.
     */
    @SuppressLint("NewApi")
    public void shareImageFacebook(Activity activity, final Bitmap bitmap) {
        try {
            // The launch intent lookup uses the SDK's application context, while the activity to
            // start from is the one given.
            Intent facebookIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
            activity.startActivity(facebookIntent);
            Log.i(TAG, "shareImageFacebook: " + facebookIntent);
        } catch (Exception e) {
            // Runs only when launching threw. The share attempt below still follows.
            try {
                AlertDialog.Builder builter = new AlertDialog.Builder(activity);
                builter.setTitle(R.string.notifi);
                builter.setMessage(R.string.dialog_share_image_facebook)
                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana"));
                        activity.startActivity(i);
                    }
                })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builter.create().dismiss();
                    }
                });
                builter.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builter.create().show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after either branch, so the share dialog is attempted even when the app was not
        // launched.
        try {
            ShareDialog shareDialog = new ShareDialog(activity);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
