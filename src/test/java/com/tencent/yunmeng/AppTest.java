/*
 * Drives the launcher activity under Robolectric against a local stub server and checks what
 * reaches each outlet: answers to the engine's string calls through PlatformHelper.jniCall,
 * messages UnityPlayer records for the engine, notifications, local broadcasts, preferences and
 * the analytics libraries' event lists. Every test starts from setUp, which resets the SDK's
 * singletons and waits for the game config, so each test sees a fully launched app. Many steps
 * post work to the main looper, so the tests idle it before checking. Replies from the stub server
 * arrive on other threads and are polled with await.
 */
package com.tencent.yunmeng;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.brimemex.ymvn.R;
import com.caldaza.CaldaZaSDK;
import com.caldaza.TestSupport;
import com.caldaza.api.RestfulApi;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.JsBridge;
import com.caldaza.stub.PlatformStub;
import com.caldaza.stub.StubServer;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;
import com.wm.shh.zx.PlatformHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The app as the launcher starts it: engine bridge, notifications, push, tracking, attribution. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app;
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity launcher;

    @Before
    public void setUp() throws Exception {
        // The stub server must be up before the activity is built, because launching already sends
        // requests to it, such as the before_auth request checked below.
        TestSupport.startStub();
        // a new process: no singletons left from the test before
        TestSupport.resetSdk();
        RestfulApi.removeInstance();
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the launcher is fully started before any test;
        // the controller is kept for delivering new intents later.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        launcher = controller.get();
        // Blocks until the config has loaded; tests that read the app key or log in rely on it.
        await(() -> GameConfigManager.getInstance().getGameConfig() != null);
    }


    /**
     * Sends one engine call by function name and parameter, and returns its string answer or null
     * where the call answers nothing.
     */
    private static String jni(String function, String param) {
        return PlatformHelper.jniCall(function, param);
    }

    @Test
    public void launcherStartsSdkNotificationServiceAndKeepsBattery() {
        assertEquals(launcher, CaldaZaSDK.activity);
        // The next started service is the first one the launch started.
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(launcher.findViewById(android.R.id.content) instanceof ViewGroup);
        // The engine's view is the first child of the content frame.
        assertTrue(((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertEquals(launcher.getString(R.string.caldaza_app_key), GameConfigManager.getInstance().getAppKey(launcher));
        assertFalse(StubServer.received("before_auth").isEmpty());

        // A sticky broadcast stays available to receivers registered before or after it; idling
        // delivers it, and the engine reads level 45 of scale 100 as 45 / 100 = 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.45", jni("getBattaryLevel", ""));
    }

    @Test
    public void jniCallAnswersEachGroup() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The answers are in KiB: 3221225472 / 1024 = 3145728 and 4294967296 / 1024 = 4194304.
        mi.availMem = 3221225472L;
        mi.totalMem = 4294967296L;
        shadowOf(am).setMemoryInfo(mi);
        assertEquals("3145728", jni("GetavailMem", ""));
        assertEquals("4194304", jni("GetMemorySize", "TotalMemory"));
        // The memory parameter is matched with its case, so "totalmemory" matches no kind and
        // gives "0".
        assertEquals("0", jni("GetMemorySize", "totalmemory"));

        // These three answers come from the package's version name, one dot-separated part each.
        assertEquals("1", jni("getGameVersion", ""));
        assertEquals("2", jni("getProgramVersion", ""));
        assertEquals("3", jni("getBuildVersion", ""));
        // a version name without a dot still initialises; missing parts answer "0"
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7";
        // init reads the version name again, so it must be rerun after the name changes.
        PlatformHelper.getInstance().init(launcher);
        assertEquals("7", jni("getGameVersion", ""));
        assertEquals("0", jni("getProgramVersion", ""));

        // without phone-state permission the IMEI call asks for it
        jni("getDeviceIMEI", "");
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives "0"; a mobile network of subtype 13 (LTE in TelephonyManager)
        // gives "3"; Wi-Fi gives "4".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("0", jni("getNetworkState", ""));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals("3", jni("getNetworkState", ""));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("4", jni("getNetworkState", ""));

        assertEquals("1", jni("isEnableUpdate", ""));
        assertEquals(launcher.getString(R.string.getServerListPath), jni("getServerListPath", ""));

        // gamecommon.properties wins over config.properties; the name ignores case
        assertEquals("google", jni("getValue", "channel"));
        assertEquals("vn", jni("GETVALUE", "server_region"));
        // An empty name answers an empty string, while an unknown name answers null.
        assertEquals("", jni("getValue", ""));
        assertNull(jni("getValue", "absent"));

        // setBrightness answers null and changes the window on the main thread, hence the idle;
        // 200 of 255 gives a window brightness near 0.784, while getBrightness answers the raw
        // 200.
        assertNull(jni("setBrightness", "200"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200 / 255f, launcher.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("200", jni("getBrightness", ""));
        jni("followSysBrightness", "");
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands brightness back
        // to the system setting.
        assertEquals(-1f, launcher.getWindow().getAttributes().screenBrightness, 0f);

        // Unlike getValue, the battery call is matched only by its exact name; another spelling
        // answers "Miss Match".
        assertEquals("Miss Match", jni("getbattarylevel", ""));
    }

    @Test
    public void engineLoginAndLogoutReportBackToEngine() {
        // The call answers with the function name without its Game_ prefix and opens the SDK's web
        // login page on the main thread.
        assertEquals("LoginWithPwrdSdk", jni("Game_LoginWithPwrdSdk", ""));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CaldaZaActivity.class.getName(), intent.getComponent().getClassName());
        // The page is built by hand from the started intent, because Robolectric records started
        // activities without launching them.
        CaldaZaActivity page = Robolectric.buildActivity(CaldaZaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView sits one level down in the page's content frame.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String token = PlatformStub.login("erin");
        ((JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.NAME)).login(token);
        await(() -> engineGot("SDKService.OnLoginSuccess"));
        // The user id is read after login so that the logout message can be checked against it.
        String userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
        assertTrue(last("SDKService.OnLoginSuccess").contains(token));

        // Advances the main-thread clock five seconds, so delayed work left by the login runs
        // before logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("LogoutWithPwrdSdk", jni("LogoutWithPwrdSdk", ""));
        await(() -> engineGot("SDKService.OnLogoutSuccess"));
        // Logout reports the same user id, as JSON.
        assertEquals("SDKService.OnLogoutSuccess {\"id\":\"" + userId + "\"}", last("SDKService.OnLogoutSuccess"));
    }

    /**
     * Whether any message UnityPlayer recorded for the engine starts with the prefix.
     */
    private static boolean engineGot(String prefix) {
        return UnityPlayer.received().stream().anyMatch(m -> m.startsWith(prefix));
    }

    /**
     * The newest recorded message with the prefix; the list is copied first so that filtering
     * leaves the recorded one as it was. It throws when nothing matches, so callers await a match
     * first.
     */
    private static String last(String prefix) {
        List<String> got = new ArrayList<>(UnityPlayer.received());
        got.removeIf(m -> !m.startsWith(prefix));
        return got.get(got.size() - 1);
    }

    @Test
    public void permissionCheckAndSettingsJumpSendTraces() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Robolectric grants every permission the app requests: stop requesting the camera
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.CAMERA)] = "none";
        // IsAccessPermission is private and static, so it is reached by reflection and invoked
        // with a null receiver.
        Method check = PlatformHelper.class.getDeclaredMethod("IsAccessPermission", String.class);
        check.setAccessible(true);
        int before = FirebaseAnalytics.events().size();
        // A granted permission leaves the analytics list unchanged, while a denied one appends a
        // START_PERMISISON event exactly at index before.
        assertEquals(true, check.invoke(null, "BLUETOOTH"));
        assertEquals(before, FirebaseAnalytics.events().size());
        assertEquals(false, check.invoke(null, "CAMERA"));
        assertTrue(FirebaseAnalytics.events().get(before).startsWith(FunTrackingUtil.START_PERMISISON));

        Method jump = PlatformHelper.class.getDeclaredMethod("JumpToSettingsPage");
        jump.setAccessible(true);
        // Jumping to settings records END_PERMISISON and starts the app-details settings screen
        // for this package.
        jump.invoke(null);
        assertTrue(FirebaseAnalytics.events().stream().anyMatch(e -> e.startsWith(FunTrackingUtil.END_PERMISISON)));
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Activities started earlier sit ahead in the queue and are skipped until the settings
        // intent turns up.
        while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings.getAction())) {
            settings = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void pushMessageShowsNotificationSendsGcmAndKeepsDeepLink() {
        List<Intent> got = new ArrayList<>();
        // The SDK reports pushes through local broadcasts on this action; the receiver collects
        // them for the checks below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.caldaza.broadcast"));
        String link = "gsas://notify_ge?param={}";
        Intent push = new Intent(app, FCMMessagingService.class).putExtra("id", "7").putExtra("title", "Event")
                .putExtra("message", "Double gold today").putExtra("noti", "true").putExtra("deep_link", link);
        // create then startCommand hands the push intent to the service's command handling.
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals("Double gold today", shadowOf(n).getContentText().toString());
        // The push's deep link is kept in the SDK preferences under deep_link.
        assertEquals(link, Preference.getString(app, "deep_link"));
        // Among the collected broadcasts, the one with category gcm carries the push's id, title
        // and noti extras; get() fails the test if none came.
        Intent gcm = got.stream().filter(i -> "gcm".equals(i.getStringExtra("category"))).findFirst().get();
        assertEquals("7", gcm.getStringExtra("id"));
        assertEquals("Event", gcm.getStringExtra("title"));
        assertEquals("true", gcm.getStringExtra("noti"));
    }

    @Test
    public void newTokenIsKeptAndRegistered() {
        // A new-token intent makes the service fetch the token, keep it and post it to the server.
        Robolectric.buildService(FCMMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The post runs off the main thread, so the test polls the stub until a push_token request
        // carries the token as regid.
        await(() -> StubServer.received("push_token").stream().anyMatch(f -> token.equals(f.get("regid"))));
        assertEquals(token, Preference.getString(app, "save_fcm_key"));
    }

    @Test
    public void softInputTextAndCloseReachEngine() {
        UnityPlayer player = (UnityPlayer) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // A text report updates the player's input string and sends "input hero" to the engine.
        player.reportSoftInputStr("hero", 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hero", player.getInputString());
        // The second report sends an empty "input " and then "inputClosed ", so its text "ignored"
        // never reaches the engine; the last three messages are checked in order.
        player.reportSoftInputStr("ignored", 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = UnityPlayer.received();
        assertEquals(List.of("input hero", "input ", "inputClosed "), got.subList(got.size() - 3, got.size()));
    }

    @Test
    public void deepLinkAttributionIsMergedAndSaved() throws Exception {
        // commit() writes synchronously, so the saved attribution is in place before the new
        // intent arrives.
        SharedPreferences prefs = app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        prefs.edit().putString("deeplinkAttribution", "{\"media_source\":\"old\",\"campaign\":\"spring\"}").commit();
        // Delivering a new intent to the launcher starts deep-link attribution, which merges the
        // link's query into the saved attribution.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gsas://notify_ge?media_source=fb&af_sub1=x")));
        JSONObject saved = new JSONObject(prefs.getString("deeplinkAttribution", ""));
        // Worked merge: media_source "old" becomes "fb" from the link, campaign "spring" stays,
        // af_sub1 "x" is added, and link holds the whole URI.
        assertEquals("fb", saved.getString("media_source"));
        assertEquals("spring", saved.getString("campaign"));
        assertEquals("x", saved.getString("af_sub1"));
        assertEquals("gsas://notify_ge?media_source=fb&af_sub1=x", saved.getString("link"));
    }

    @Test
    public void trackingCallReachesBothStandIns() {
        // One tracking call lands in both the AppsFlyer and the Firebase event lists under the
        // same name.
        FunTrackingUtil.getInstance().trackClickOverlayPermission(launcher);
        assertTrue(AppsFlyerLib.events().stream().anyMatch(e -> e.startsWith("ft_overlay_click_permission")));
        assertTrue(FirebaseAnalytics.events().stream().anyMatch(e -> e.startsWith("ft_overlay_click_permission")));
    }

    @Test
    public void firstResourceDownloadIsTracked() {
        // a fresh install: no game version saved yet
        FunTrackingUtil.getInstance().trackDownloadResourceStarted(launcher);
        FunTrackingUtil.getInstance().trackDownloadResourceFinished(launcher);
        assertTrue(AppsFlyerLib.events().stream().anyMatch(e -> e.startsWith("ft_resource_started")));
        assertTrue(AppsFlyerLib.events().stream().anyMatch(e -> e.startsWith("ft_resource_finished")));
    }

    @Test
    public void addTimeMovesMonthDayDates() {
        // Only get() is called, so the service is never created and addTime runs without onCreate.
        NotificationService service = Robolectric.buildService(NotificationService.class).get();
        // Worked case: 03050930, moved by one month and one day, gives month 4, day 06, 09:30,
        // printed without the month's leading zero as 4060930; an empty date gives null.
        assertEquals("4060930", service.addTime("03050930", 1, 1));
        assertNull(service.addTime("", 1, 0));
    }

    /** The worker sleeps a minute before each round, so this test waits for one round. */
    @Test
    public void storedNotificationIsShownWhenDueAndRemoved() throws Exception {
        // Creating the service starts its background worker, which checks the stored entries each
        // round.
        Robolectric.buildService(NotificationService.class).create();
        // DDD is the day of the year; due lies an hour back and later a day ahead.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-DDD-HH:mm");
        String due = format.format(new Date(System.currentTimeMillis() - 3600000L));
        String later = format.format(new Date(System.currentTimeMillis() + 86400000L));
        // an entry whose date has another form holds back none after it
        String otherForm = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 3600000L));
        NotificationService.showNotification(new JSONObject().put("date", otherForm).put("news", "Other form").toString());
        NotificationService.showNotification(new JSONObject().put("date", due).put("news", "Boss & crew at noon").toString());
        NotificationService.showNotification(new JSONObject().put("date", later).put("news", "Tomorrow").toString());
        // Three entries were stored: the count sits under PUSH_KEYPUSH_ID, and entry n sits under
        // PUSH_KEYn as date&news, with an & inside the news kept.
        assertEquals("3", NotificationService.getPushInfo("PUSH_KEYPUSH_ID"));
        assertEquals(due + "&Boss & crew at noon", NotificationService.getPushInfo("PUSH_KEY2"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits at most 75 seconds, a minute's sleep plus slack, polling every half second; the
        // extra half second afterwards lets the worker finish removing the entry it showed.
        long end = System.currentTimeMillis() + 75000;
        while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        Thread.sleep(500);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Boss & crew at noon", shadowOf(n).getContentText().toString());
        // Only the due entry is shown: its slot is emptied, while the entry for tomorrow stays
        // under PUSH_KEY3.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("", NotificationService.getPushInfo("PUSH_KEY2"));
        assertEquals(later + "&Tomorrow", NotificationService.getPushInfo("PUSH_KEY3"));
    }
}
