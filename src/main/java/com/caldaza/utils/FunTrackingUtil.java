/*
 * Collects the app's analytics reporting in one lazily created singleton that sends named events,
 * with optional parameter maps, to AppsFlyer and to FirebaseAnalyticsManager. init is meant to run
 * first: it starts the AppsFlyer SDK, stores the launch time in applauncherTime and logs the
 * launch events. Most later methods report both the current time and the milliseconds elapsed
 * since that stored time. Some events are sent only once per install through boolean flags kept in
 * Preference, and resource-download events are sent only while the current version code differs
 * from the one stored under GAME_VERSION. Many methods catch and print any exception, so a failed
 * report does not reach the caller.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.CaldaZaSDK;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FirebaseAnalyticsManager;
import com.caldaza.component.GameConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FunTrackingUtil {

    /**
     * Event name used by trackLoadPageUpdateInfoUser, where the elapsed time comes from the caller
     * rather than from applauncherTime.
     */
    public static final String DELTA_LOAD_PAGE_UPDATE_INFO_START_GAME = "page_load";

    public static final String END_PERMISISON = "ft_end_permission";

    /**
     * Public names that callers pass into the generic senders such as trackLoginClick and
     * trackPayment_LoginFormClick. Methods in this class do not send them directly.
     */
    public static final String TRACK_LOGIN_FORM_CLICKED_BUTTON = "ft_login_form_clicked_button",
            TRACK_LOGIN_SUCCESS = "ft_login_success";

    public static final String TRACK_LOGIN_FORM_CLICKED_BUTTON_FB = "ft_login_form_clicked_button_fb",
            TRACK_LOGIN_FORM_CLICKED_BUTTON_EMAIL = "ft_login_form_clicked_button_email",
            TRACK_LOGIN_FORM_CLICKED_BUTTON_GUEST = "ft_login_form_clicked_button_guest";
    public static final String TRACK_LOGIN_SUCCESS_WEB = "ft_login_success_web",
            TRACK_LOGIN_SUCCESS_GUEST = "ft_login_success_guest",
            TRACK_LOGIN_SUCCESS_FB = "ft_login_success_fb",
            TRACK_LOGOUT_SUCCESS = "ft_logout_success",
            TRACK_LOGIN_SUCCESS_AFTER_AUTH = "ft_login_success_after_auth";

    public static final String TRACK_FT_PAYMENT_SUCCESS = "ft_purchase";

    public static final String START_PERMISISON = "ft_start_permisison";

    public static final String TRACK_EVENT_LOGOUT = "ft_logout";
    /**
     * Su kien cac loi load web Form Login
     */
    public static final String FT_URL_STRING = "ft_url_string", FT_LOGIN_SCREEN_LOAD = "ft_login_screen_load",
            FT_LOGIN_SCREEN_LOAD_FAIL = "ft_login_screen_load_fail", FT_LOGIN_SCREEN_LOAD_SUCCESS = "ft_login_screen_load_success";
    /**
     * Firebase screen keys and SESSION_VALUE are declared here for callers; nothing in this class
     * reads them.
     */
    public static final String FIREBASE_SCREEN_CLASS = "firebase_screen_class";
    public static final String FIREBASE_SCREEN_NAME = "firebase_screen_name";

    public static final String SESSION_VALUE = "session_value";

    private static final String FT_CHARACTER_CREATED_CALL = "ft_character_created_call";

    private static final String FT_CHARACTER_CREATED_CALL_SUCCESS = "ft_character_created_call_success";

    private static final String FT_CHARACTER_CREATED_CALL_FAIL = "ft_character_created_call_fail";

    /**
     * Resource, extract and launch event names. TRACK_FIRST_LAUNCH is also the Preference key for
     * the first-launch flag, and TRACK_DOWNLOAD_RES_PERCENT is the prefix for per-percent event
     * names.
     */
    private static final String TRACK_OVERLAY_CLICK_PERMISSION = "ft_overlay_click_permission",TRACK_EXTRACT_STARTED = "ft_extract_started",
            TRACK_EXTRACT_FINISHED = "ft_extract_finished", TRACK_DOWNLOAD_RES_STARTED = "ft_resource_started",
            TRACK_DOWNLOAD_RES_FINISHED = "ft_resource_finished", TRACK_DOWNLOAD_RES_FAILED = "ft_resource_failed", TRACK_DOWNLOAD_RES_FIRST_BYTE = "ft_resource_first_byte",
            TRACK_DOWNLOAD_RES_PERCENT = "ft_resource_percent", TRACK_SHOW_START_GAME_SCREEN = "ft_show_startgame", TRACK_FIRST_LAUNCH_XX = "ft_app_launch_",
    TRACK_FIRST_LAUNCH = "ft_first_launch";


    /**
     * The tutorial and level-achieved names use the af_ prefix while most names use ft_, so these
     * reach AppsFlyer under that naming.
     */
    private static final String TRACK_START_TUTORIAL = "af_tutorial_started";
    private static final String TRACK_FINISH_TUTORIAL = "af_tutorial_completion";

    private static final String FT_GAME_CALL_CREATE_CHARACTOR = "ft_game_call_create_charactor";

    private static final String FT_VIP_ACHIEVED = "ft_vip_achieved";
    private static final String TRACK_REGISTER_SUCCESS = "ft_register_success";


    private static final String TRACK_REACH_A_LEVEL = "af_level_achieved";
    /**
     * Used both as an event name and as the prefix of per-threshold Preference keys, so
     * ft_level_platform10 would record that threshold 10 was already reported.
     */
    private static final String TRACK_LEVEL_PLATFORM = "ft_level_platform";

    public static final String TRACK_PAYMENT_CLOSE = "ft_payment_closed";
    public static final String TRACK_PAYMENT_CLICK = "ft_payment_clicked";
    /**
     * Tier events chosen in trackReachALevel by comparing the player level against the first three
     * entries of the configured level list.
     */
    private static final String TRACK_LEVEL_ACHIEVED_A = "ft_level_achieved_A";
    private static final String TRACK_LEVEL_ACHIEVED_B = "ft_level_achieved_B";
    private static final String TRACK_LEVEL_ACHIEVED_C = "ft_level_achieved_C";
    public static final String TRACK_LOGIN_CLOSED = "ft_login_closed";

    // su kien game lanuch
    public static final String STR_EVENT_LAUNCHER = "ft_app_launch";
    public static final String TRACK_FORM_LOGIN_OPENED = "ft_login_screen_opened";

    /**
     * Holds the single shared instance, created on the first getInstance call.
     */
    private static FunTrackingUtil instance;
    /**
     * Launch timestamp in epoch milliseconds and the base of every delta_ value. It keeps its
     * default of 0 until trackAppLaunch runs, so a delta sent before init equals the full epoch
     * time; for example, a call at 1700000000000 ms would report exactly that as its delta.
     */
    long applauncherTime;
    /**
     * Read by init when the SDK starts, so changing the key afterwards does not reach the running
     * SDK.
     */
    private String appsflyerDevkey = "YOUR_APPSFLYER_DEV_KEY";
    private String gcmSenderId = "YOUR_GCM_SENDER_ID";
    private String TAG = FunTrackingUtil.class.getSimpleName();
    private boolean initted;

    private Map<String, Object> conversionDataLoaded;
    private ArrayList<String> listTrackEventQueue = new ArrayList<>();

    private FunTrackingUtil() {

    }

    /**
     * Synchronized, so two threads calling this for the first time cannot create two instances.
     */
    public synchronized static FunTrackingUtil getInstance() {
        if (instance == null) {
            instance = new FunTrackingUtil();
        }
        return instance;
    }

    /**
     * Reads appsflyerDevkey and gcmSenderId at call time, so their setters take effect only if
     * called before init. CaldaZaSDK.applicationContext is set before any event in this method is
     * sent.
     */
    public void init(Application context) {
        try {
            Log.i(TAG, "initAppsFlyer");
            // Uninstall tracking is enabled with the sender id before init and startTracking, so
            // it uses whatever value gcmSenderId holds at this moment.
            AppsFlyerLib.getInstance().enableUninstallTracking(gcmSenderId);
            // Stores the application context globally before any tracking call, so other SDK code
            // that reads CaldaZaSDK.applicationContext finds it set.
            CaldaZaSDK.applicationContext = context;

            // IMEI and Android ID collection are turned off before init, so the SDK starts without
            // those identifiers.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().init(appsflyerDevkey, null, context);
            AppsFlyerLib.getInstance().startTracking(context);
            // The launch event runs before the first-launch check. On a first launch,
            // trackFirstLaunch then overwrites applauncherTime with its own slightly later
            // timestamp.
            trackAppLaunch(context);
            trackFirstLaunch(context);

            // The login check and the event save run on a new thread, so init returns without
            // waiting for them. The event type is "start" for a logged-in user and "normal"
            // otherwise, under the same launch event name.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (CaldaZaSDK.getInstance().isLoggedIn()) {
                        EventClientManager.getInstance(context).saveEventClient("start", STR_EVENT_LAUNCHER, null);
                    } else {
                        EventClientManager.getInstance(context).saveEventClient("normal", STR_EVENT_LAUNCHER, null);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track su kien launch app
     *
     * @param context
     */
    private void trackAppLaunch(Context context) {
        // Sets the base time for all later delta_ values in this instance; each init call resets
        // it.
        applauncherTime = System.currentTimeMillis();
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("time_app_launcher", applauncherTime);
        trackEvent(context, STR_EVENT_LAUNCHER, eventValue);

        // Firebase gets only the event name, while AppsFlyer also gets the timestamp parameter.
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, STR_EVENT_LAUNCHER, null);
    }

    private void trackFirstLaunch(Context context) {
        // The flag defaults to true when no value is stored, so the first run of a fresh install
        // takes this branch.
        boolean isFirstLaunch = Preference.getBoolean(context, TRACK_FIRST_LAUNCH, true);
        if (isFirstLaunch) {
            applauncherTime = System.currentTimeMillis();
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("time_first_launcher", applauncherTime);
            trackEvent(context, TRACK_FIRST_LAUNCH, eventValue);

            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FIRST_LAUNCH, null);

            // The flag is cleared only after both events are sent. If an earlier call throws, the
            // flag stays true and the event is tried again on the next launch.
            Preference.save(context, TRACK_FIRST_LAUNCH, false);
        }
    }

    /**
     * Firebase receives this event twice, once with no parameters and once from trackLoginClick
     * with the login-click timing parameters; AppsFlyer receives it once.
     */
    public void startPermisison(Activity context) {
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, START_PERMISISON, null);

        getInstance().trackLoginClick(context, START_PERMISISON, null);
    }

    /**
     * Mirrors startPermisison with the end event name, giving the same double Firebase send.
     */
    public void endPermisison(Activity context) {
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, END_PERMISISON, null);
        getInstance().trackLoginClick(context, END_PERMISISON, null);

    }

    public void trackCreateCharacterRequest(Context context, String status) {
        // Only "call", "success" and "fail" send anything, and any other status is ignored. A null
        // status makes the switch throw NullPointerException, which is not caught here.
        switch (status) {
            case "call":
                AppsFlyerLib.getInstance().trackEvent(context, FT_CHARACTER_CREATED_CALL, null);
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, FT_CHARACTER_CREATED_CALL, null);
                break;
            case "success":
                AppsFlyerLib.getInstance().trackEvent(context, FT_CHARACTER_CREATED_CALL_SUCCESS, null);
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, FT_CHARACTER_CREATED_CALL_SUCCESS, null);
                break;
            case "fail":
                AppsFlyerLib.getInstance().trackEvent(context, FT_CHARACTER_CREATED_CALL_FAIL, null);
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, FT_CHARACTER_CREATED_CALL_FAIL, null);
                break;
        }
    }

    public void trackClickOverlayPermission(Context context) {
        Log.d(TAG, "event name : " + TRACK_OVERLAY_CLICK_PERMISSION);
        try {
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_OVERLAY_CLICK_PERMISSION, null);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_OVERLAY_CLICK_PERMISSION, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the extract start as an absolute time and as a delta; for example, a launch at 1000
     * and a start at 4500 give delta_extract_start 3500.
     */
    public void startExtractData(Context context) {
        try {
            Log.d(TAG, "event name : " + TRACK_EXTRACT_STARTED);
            HashMap<String, Object> eventValue = new HashMap<>();
            long startTime = System.currentTimeMillis();
            long deltaTime = startTime - applauncherTime;
            eventValue.put("current_extract_start", startTime);
            eventValue.put("delta_extract_start", deltaTime);
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_EXTRACT_STARTED, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_EXTRACT_STARTED, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startExtractData, but with finish keys. Comparing the two deltas gives the extract
     * duration.
     */
    public void finishExtractData(Context context) {
        try {
            Log.d(TAG, "event name : " + TRACK_EXTRACT_FINISHED);
            HashMap<String, Object> eventValue = new HashMap<>();
            long finishTime = System.currentTimeMillis();
            long deltaTime = finishTime - applauncherTime;
            eventValue.put("current_extract_finish", finishTime);
            eventValue.put("delta_extract_finish", deltaTime);
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_EXTRACT_FINISHED, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_EXTRACT_FINISHED, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a caller-named event with no parameters to both backends.
     */
    private void trackLoyalUser(Context context, String strEvent) {
        try {
            Log.d(TAG, "event name : " + strEvent);
            AppsFlyerLib.getInstance().trackEvent(context, strEvent, null);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, strEvent, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends to AppsFlyer only; callers that also want Firebase call FirebaseAnalyticsManager
     * themselves.
     */
    public void trackEvent(Context context, String strEvent, Map<String, Object> eventValue) {
        try {
            // Copies the caller's map into a new map, so a null eventValue becomes an empty map
            // and later changes to the caller's map do not affect this call.
            HashMap<String, Object> params = new HashMap<>();
            // add more data from game
            if (eventValue != null) {
                params.putAll(eventValue);
            }

            AppsFlyerLib.getInstance().trackEvent(context, strEvent, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the opened-form event without parameters. Through trackEvent, AppsFlyer receives an
     * empty map rather than null.
     */
    public void trackOpenFormLogin(Activity context) {
        Log.d(TAG, "event name : " + TRACK_FORM_LOGIN_OPENED);
        try {
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FORM_LOGIN_OPENED, null);
            getInstance().trackEvent(context, TRACK_FORM_LOGIN_OPENED, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * deltaTime is supplied by the caller, not measured from applauncherTime, and is sent under
     * the key deltaTime together with the URL under LabelUrl.
     */
    public void trackFinishLoadWebView(Activity activity, String url, long deltaTime) {
        try {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("LabelUrl", url);
            params.put("deltaTime", deltaTime);

            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, FT_LOGIN_SCREEN_LOAD_SUCCESS, params);
            getInstance().trackEvent(activity, FT_LOGIN_SCREEN_LOAD_SUCCESS, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the URL, with no timing, under the fail event name.
     */
    public void trackErrorLoadWebView(Activity activity, String url) {
        try {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("LabelUrl", url);

            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, FT_LOGIN_SCREEN_LOAD_FAIL, params);
            getInstance().trackEvent(activity, FT_LOGIN_SCREEN_LOAD_FAIL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timing parameters are built first but used only in the once-per-install Firebase send
     * below.
     */
    public void trackLoginSuccess(Activity activity) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_login_success", loginTime);
            params.put("delta_login_success", deltaTime);
            // AppsFlyer gets two login events: af_login directly with null parameters, and
            // af_login_sdk through trackEvent with an empty map.
            AppsFlyerLib.getInstance().trackEvent(activity, "af_login", null);
            getInstance().trackEvent(activity, "af_login_sdk", null);
            Log.d(TAG, "af_login");
            // This Firebase send without parameters happens on every call, whatever the flag below
            // says.
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_LOGIN_SUCCESS_AFTER_AUTH, null);

            // The flag defaults to true, so the first successful login on an install also sends
            // the event with timing parameters and then saves false, which stops later sends.
            if (Preference.getBoolean(activity, TRACK_LOGIN_SUCCESS_AFTER_AUTH, true)) {
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_LOGIN_SUCCESS_AFTER_AUTH, params);
                Preference.save(activity, TRACK_LOGIN_SUCCESS_AFTER_AUTH, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The register type is stored under both type_register and VALUE. Firebase is called before
     * AppsFlyer, with the same map.
     */
    public void trackRegisterSuccess(Activity activity, String type) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("type_register", type);
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_register_success", loginTime);
            params.put("delta_register_success", deltaTime);
            params.put("VALUE", type);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_REGISTER_SUCCESS, params);
            AppsFlyerLib.getInstance().trackEvent(activity, TRACK_REGISTER_SUCCESS, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the generic TRACK_LOGIN_SUCCESS name, not TRACK_LOGIN_SUCCESS_WEB, with _from_web keys
     * for the timing.
     */
    public void trackLoginSuccessFromWeb(Activity activity, String value) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_login_success_from_web", loginTime);
            params.put("delta_login_success_from_web", deltaTime);
            params.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_LOGIN_SUCCESS, params);
            AppsFlyerLib.getInstance().trackEvent(activity, TRACK_LOGIN_SUCCESS, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as trackLoginSuccessFromWeb: current time, delta since launch and
     * the caller's value under VALUE, sent under the guest event name.
     */
    public void trackLoginSuccessFromGuest(Activity activity, String value) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_login_success_from_guest", loginTime);
            params.put("delta_login_success_from_guest", deltaTime);
            params.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_LOGIN_SUCCESS_GUEST, params);
            AppsFlyerLib.getInstance().trackEvent(activity, TRACK_LOGIN_SUCCESS_GUEST, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern with the Facebook login event name and _from_fb timing keys.
     */
    public void trackLoginSuccessFromFB(Activity activity, String value) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_login_success_from_fb", loginTime);
            params.put("delta_login_success_from_fb", deltaTime);
            params.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_LOGIN_SUCCESS_FB, params);
            AppsFlyerLib.getInstance().trackEvent(activity, TRACK_LOGIN_SUCCESS_FB, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern for logout; the local is named loginTime but holds the logout time.
     */
    public void trackLogoutSuccess(Activity activity, String value) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_logout_success", loginTime);
            params.put("delta_logout_success", deltaTime);
            params.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_LOGOUT_SUCCESS, params);
            AppsFlyerLib.getInstance().trackEvent(activity, TRACK_LOGOUT_SUCCESS, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The caller's event name is sent to both backends with login-click timing added.
     */
    public void trackLoginClick(Activity activity, String event, HashMap<String, Object> params) {
        try {
            // A null map is replaced with a new one. A non-null map is changed in place, so the
            // caller's map keeps the two timing keys after the call.
            if (params == null) {
                params = new HashMap<>();
            }
            long loginTime = System.currentTimeMillis();
            long deltaTime = loginTime - applauncherTime;
            params.put("current_login_click", loginTime);
            params.put("delta_login_click", deltaTime);
            AppsFlyerLib.getInstance().trackEvent(activity, event, params);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends any caller-chosen event name with the value under VALUE. Unlike the login-success
     * methods, no timing is added.
     */
    public void trackPayment_LoginFormClick(Activity activity, String event, String value) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, event, params);
            AppsFlyerLib.getInstance().trackEvent(activity, event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ft_purchase
     *
     * @param activity
     */
    public void trackPaymentSuccess(Activity activity, HashMap<String, Object> params) {
        try {
            // The two backends get different names for the same purchase: AppsFlyer gets
            // af_purchase and Firebase gets ft_purchase. Both receive the caller's map as is.
            AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase", params);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_FT_PAYMENT_SUCCESS, params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the logout event to Firebase only.
     */
    public void trackingLogout(Activity activity) {
        try {
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_EVENT_LOGOUT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the start of a resource download only when the current version code differs from the
     * stored GAME_VERSION. Only trackDownloadResourceFinished updates that value, so this event
     * repeats on each call until a finish is recorded for the version.
     */
    public void trackDownloadResourceStarted(Activity activity) {
        try {
            String versionName = Utils.getGameVersion(activity);
            String versionCode = Utils.getGameVersionCode(activity);
            String preVersion = Preference.getString(activity, "GAME_VERSION");
            // Calls equals on the version code, so a null code throws; the exception is caught
            // below and no event is sent.
            if (!versionCode.equals(preVersion)) {
                HashMap<String, Object> eventValue = new HashMap<>();
                // The version keys contain spaces, unlike the underscore keys used elsewhere.
                eventValue.put("version name", versionName);
                eventValue.put("version code", versionCode);

                long startDownload = System.currentTimeMillis();
                long deltaDownloadTime = startDownload - applauncherTime;
                eventValue.put("current_start_download_res", startDownload);
                eventValue.put("delta_start_download_resource", deltaDownloadTime);
                trackEvent(activity, TRACK_DOWNLOAD_RES_STARTED, eventValue);
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_DOWNLOAD_RES_STARTED, eventValue);
            } else {
                Log.d(TAG, "trackDownloadResourceStarted dont call because it is same version");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try block, so a failure in Utils, Preference or either tracker reaches the caller.
     */
    public void trackDownloadResourceFinished(Activity activity) {
        String versionName = Utils.getGameVersion(activity);
        String versionCode = Utils.getGameVersionCode(activity);
        String preVersion = Preference.getString(activity, "GAME_VERSION");
        // For example, with a stored version of 41 and a current code of 42, the finished event is
        // sent and 42 is saved below, so later calls for 42 only log.
        if (!versionCode.equals(preVersion)) {
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("version name", versionName);
            eventValue.put("version code", versionCode);

            long finishDownload = System.currentTimeMillis();
            long deltaDownloadTime = finishDownload - applauncherTime;
            eventValue.put("current_finish_download_res", finishDownload);
            eventValue.put("delta_finish_download_resource", deltaDownloadTime);
            trackEvent(activity, TRACK_DOWNLOAD_RES_FINISHED, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, TRACK_DOWNLOAD_RES_FINISHED, eventValue);
        } else {
            Log.d(TAG, "trackDownloadResourceFinished dont call because it is same version");
        }
        // Saves the current version code whether or not the event was sent. This is the step that
        // stops the started and failed events for this version.
        Preference.save(activity, "GAME_VERSION", versionCode);
    }

    /**
     * Does not update GAME_VERSION, so after a failure the next started and finished calls still
     * treat the version as new.
     */
    public void trackDownloadResourceFailed(Context context) {
        String versionName = Utils.getGameVersion(context);
        String versionCode = Utils.getGameVersionCode(context);
        String preVersion = Preference.getString(context, "GAME_VERSION");
        if (!versionCode.equals(preVersion)) {
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("version name", versionName);
            eventValue.put("version code", versionCode);

            long failedDownload = System.currentTimeMillis();
            long deltaDownloadTime = failedDownload - applauncherTime;
            eventValue.put("current_fails_download_res", failedDownload);
            eventValue.put("delta_fails_download_resource", deltaDownloadTime);
            trackEvent(context, TRACK_DOWNLOAD_RES_FAILED, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_FAILED, eventValue);
        } else {
            Log.d(TAG, "trackDownloadResourceFailed dont call because it is same version");
        }
    }

    /**
     * Marks the first received byte of the resource download, as a time and a delta since launch.
     */
    public void firstByteDownloadResource(Context context) {
        try {
            Log.d(TAG, "event name : " + TRACK_DOWNLOAD_RES_FIRST_BYTE);
            HashMap<String, Object> eventValue = new HashMap<>();
            long startFirstByte = System.currentTimeMillis();
            long deltaFirstByte = startFirstByte - applauncherTime;
            eventValue.put("current_download_res_first_byte", startFirstByte);
            eventValue.put("delta_download_res_first_byte", deltaFirstByte);
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_DOWNLOAD_RES_FIRST_BYTE, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_FIRST_BYTE, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event name is the prefix, an underscore and the caller's percent string; for example,
     * "50" gives ft_resource_percent_50, so each distinct percent string becomes its own event.
     */
    public void downloadResourceByPercent(Context context, String percent) {
        try {
            Log.d(TAG, "event name : " + TRACK_DOWNLOAD_RES_PERCENT + "_" + percent);
            HashMap<String, Object> eventValue = new HashMap<>();
            long startPercent = System.currentTimeMillis();
            long deltaPercent = startPercent - applauncherTime;
            // The time and delta are stored under the first-byte key names, and the percent is
            // stored under delta_download_res_percent.
            eventValue.put("current_download_res_first_byte", startPercent);
            eventValue.put("delta_download_res_first_byte", deltaPercent);
            eventValue.put("delta_download_res_percent", percent);
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_DOWNLOAD_RES_PERCENT + "_" + percent, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_PERCENT + "_" + percent, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the start-game screen as a time and a delta since launch to both backends.
     */
    public void showStartGameScreen(Context context) {
        try {
            Log.d(TAG, "event name : " + TRACK_SHOW_START_GAME_SCREEN);
            HashMap<String, Object> eventValue = new HashMap<>();
            long startGameTime = System.currentTimeMillis();
            long deltaStartgame = startGameTime - applauncherTime;
            eventValue.put("current_start_game_screen", startGameTime);
            eventValue.put("delta_start_game_screen", deltaStartgame);
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_SHOW_START_GAME_SCREEN, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_SHOW_START_GAME_SCREEN, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try block, so an exception from either tracker reaches the caller. AppsFlyer gets
     * af_tutorial_started through trackEvent.
     */
    public void trackStartTutorial(Activity context) {
        HashMap<String, Object> eventValue = new HashMap<>();
        long startGameTime = System.currentTimeMillis();
        long deltaStartGame = startGameTime - applauncherTime;
        eventValue.put("current_StartTutorial", startGameTime);
        eventValue.put("delta_StartTutorial", deltaStartGame);
        trackEvent(context, TRACK_START_TUTORIAL, eventValue);
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_START_TUTORIAL, eventValue);
    }

    /**
     * Mirrors trackStartTutorial with the completion event and keys; it also has no exception
     * handling.
     */
    public void trackFinishTutorial(Activity context) {
        HashMap<String, Object> eventValue = new HashMap<>();
        long finishGameTime = System.currentTimeMillis();
        long deltaGame = finishGameTime - applauncherTime;
        eventValue.put("current_FinishTutorial", finishGameTime);
        eventValue.put("delta_FinishTutorial", deltaGame);
        trackEvent(context, TRACK_FINISH_TUTORIAL, eventValue);
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FINISH_TUTORIAL, eventValue);
    }

    /**
     * Sends the role and server ids with no timing.
     */
    public void trackGameCallCreateCharactor(Activity context, String roleID, String server) {
        try {
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("roleID", roleID);
            eventValue.put("serverID", server);
            trackEvent(context, FT_GAME_CALL_CREATE_CHARACTOR, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, FT_GAME_CALL_CREATE_CHARACTOR, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The elapsed value comes from the caller and is sent under delta_load_page.
     */
    public void trackLoadPageUpdateInfoUser(Activity activity, long deltaStartGame) {
        try {
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("delta_load_page", deltaStartGame);
            trackEvent(activity, DELTA_LOAD_PAGE_UPDATE_INFO_START_GAME, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, DELTA_LOAD_PAGE_UPDATE_INFO_START_GAME, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the VIP level as the string the caller gives, together with the role and server ids.
     */
    public void trackVipLevel(Activity context, String roleID, String server, String lv) {
        Log.d(TAG, "trackVipLevel: ");
        Log.d(TAG, "event name : " + FT_VIP_ACHIEVED);
        try {
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("roleID", roleID);
            eventValue.put("serverID", server);
            eventValue.put("vip_level", lv);
            trackEvent(context, FT_VIP_ACHIEVED, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, FT_VIP_ACHIEVED, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends af_level_achieved with the raw level on every call, then reports each configured level
     * threshold at most once per install.
     */
    public void trackReachALevel(Activity context, String roleID, String server, String lv) {
        Log.d(TAG, "trackReachALevel: ");
        Log.d(TAG, "event name : " + TRACK_REACH_A_LEVEL);
        try {
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("roleID", roleID);
            eventValue.put("serverID", server);
            eventValue.put("level", lv);
            trackEvent(context, TRACK_REACH_A_LEVEL, eventValue);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_REACH_A_LEVEL, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Note: Log per level
        String levels = null;
        try {
            // Each link in the config chain is checked for null before getLevel is read, so a
            // missing config leaves levels null and the threshold loop is skipped.
            if (GameConfigManager.getInstance() != null && GameConfigManager.getInstance().getGameConfig() != null && GameConfigManager.getInstance().getGameConfig().getLevel() != null) {
                levels = GameConfigManager.getInstance().getGameConfig().getLevel();
            }
            Log.d(TAG, "trackLevelPlatform: " + levels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (levels != null) {
            // The config is a comma-separated list read as integers; the first three entries also
            // set the A, B and C tier boundaries.
            String[] arrs = levels.split(",");
            for (int i = 0; i < arrs.length; i++) {
                try {
                    String lv_id = arrs[i];
                    // The per-threshold flag defaults to false, so a threshold not yet reported on
                    // this install passes this check.
                    boolean isTrackLevel = Preference.getBoolean(context, TRACK_LEVEL_PLATFORM + lv_id, false);
                    if (!isTrackLevel) {
                        // For example, with levels "10,20,30" and lv "25", thresholds 10 and 20
                        // are sent and flagged in that order, while 30 waits for a later call with
                        // level 30 or higher.
                        if (Integer.parseInt(lv) >= Integer.parseInt(lv_id)) {
                            HashMap<String, Object> levelParams = new HashMap<>();
                            levelParams.put("LEVEL", "" + lv_id);
                            trackEvent(context, TRACK_LEVEL_PLATFORM, levelParams);
                            // The tier depends on the player level, not on the threshold: in the
                            // "10,20,30" example with lv 25, both thresholds 10 and 20 send
                            // ft_level_achieved_B.
                            if (Integer.parseInt(lv) >= Integer.parseInt(arrs[2])) {
                                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LEVEL_ACHIEVED_C, levelParams);
                            } else if (Integer.parseInt(lv) >= Integer.parseInt(arrs[1])) {
                                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LEVEL_ACHIEVED_B, levelParams);
                            } else if (Integer.parseInt(lv) >= Integer.parseInt(arrs[0])) {
                                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LEVEL_ACHIEVED_A, levelParams);
                            } else {
                                Log.d(TAG, "Do something");
                            }
                            // The map is cleared after both sends, so it must not be reused for
                            // later events.
                            levelParams.clear();
                            // The flag is saved only after the sends, so a parse or send failure
                            // above leaves this threshold to be tried again on a later call.
                            Preference.save(context, TRACK_LEVEL_PLATFORM + lv_id, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getAppsflyerDevkey() {
        return appsflyerDevkey;
    }

    /**
     * Takes effect only for an init call made after this; a running SDK keeps the key it was
     * started with.
     */
    public void setAppsflyerDevkey(String appsflyerDevkey) {
        this.appsflyerDevkey = appsflyerDevkey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    /**
     * Like the dev key setter, this changes the uninstall-tracking sender only for a later init
     * call.
     */
    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    /**
     * Returns the device id that the AppsFlyer SDK assigns.
     */
    public String getAppsflyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * Stores the session start time in Preference under start_session; no method in this class
     * reads it back.
     */
    public void startSession(Application application) {
        Preference.save(application, "start_session", System.currentTimeMillis());
    }

    public void trackLoadTime(Activity activity, long EVENT_TIME) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("TIME_VALUE", "" + EVENT_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a caller-named event to Firebase only, with no parameters.
     */
    public void trackPaymentClose(Context context, String event) {
        try {
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, event, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
