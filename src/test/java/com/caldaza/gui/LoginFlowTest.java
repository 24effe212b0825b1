/*
 * Drives the SDK the way a game would: a plain Activity stands in for the game, the SDK is
 * initialised with an app key, and a listener records each callback as one line in calls. openPage
 * takes the activity the SDK last started, checks that it is CaldaZaActivity, and builds it. It
 * then checks the URL and app-key header of its WebView and returns the JsBridge registered there.
 * Tests call that bridge's login, payment and close the way the page's script would. restart
 * resets the SDK statics and starts a new game, so only stored preferences and stub state carry
 * over; queue reads the SDK's private popup queue by reflection.
 */
package com.caldaza.gui;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.caldaza.CaldaZaListener;
import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.TestSupport;
import com.caldaza.component.GameConfigManager;
import com.caldaza.js.JsBridge;
import com.caldaza.stub.PlatformStub;
import com.caldaza.utils.Constants;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.Validate;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Login, logout and web payment through the platform pages, as the game drives the SDK. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private static final String APP_KEY = "login-test-key";
    /**
     * Each listener callback appends one space-separated line, for example "login <id> <accountId>
     * <token>", and tests split or match these lines.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<Activity> gameController;
    private Activity game;
    private CaldaZaSDK sdk;
    private CaldaZaActivity page;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        // Clears stub users, tokens and changed answers left by other tests; changeAfterLogin
        // calls made inside a test do carry across restart().
        PlatformStub.reset();
        restart();
    }

    /** A new process: no singletons or SDK statics left from before. */
    private void restart() throws Exception {
        TestSupport.resetSdk();
        startGame();
    }

    private void startGame() {
        gameController = Robolectric.buildActivity(Activity.class).create();
        game = gameController.get();
        sdk = CaldaZaSDK.getInstance();
        // init comes before the listener and before start/resume; the listener is set before the
        // game resumes, so a login the SDK makes on start from a saved token is recorded (see
        // savedTokenLogsInAgainOnRestart).
        sdk.init(game, APP_KEY);
        sdk.setCaldaZaListener(new CaldaZaListener() {
            @Override
            public void onLoginSuccessful(String id, String accountId, String accessToken) {
                calls.add("login " + id + " " + accountId + " " + accessToken);
            }

            @Override
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                calls.add("pay " + userId + " " + orderId + " " + platformPrice + " " + state + " " + isSandbox);
            }

            @Override
            public void onLoginFormClose() {
                calls.add("form closed");
            }

            @Override
            public void onError(int errorCode, String message) {
                calls.add("error " + errorCode);
            }

            @Override
            public void onLogoutSucessful(String userid) {
                calls.add("logout " + userid);
            }
        });
        gameController.start().resume().visible();
        // Waits for the SDK's game config to load before any test calls login or payment.
        await(() -> GameConfigManager.getInstance().getGameConfig() != null);
    }

    /** Opens the page the SDK started and returns the bridge its fragment added. */
    private JsBridge openPage(String expectedUrl) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(CaldaZaActivity.class.getName(), intent.getComponent().getClassName());
        page = Robolectric.buildActivity(CaldaZaActivity.class, intent).setup().get();
        // Idles the main looper so the page's fragment adds its WebView and loads the URL before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is the first child of the first view under the page's content root; this
        // lookup depends on that layout.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(expectedUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(APP_KEY, shadowOf(webView).getLastAdditionalHttpHeaders().get("caldaza-appkey"));
        return (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.NAME);
    }

    /**
     * sdk.login starts the login page, the stub issues a token, and the bridge hands the token to
     * the SDK as the page would; the method waits for the listener's login line.
     */
    private String login(String userName) {
        sdk.login();
        String token = PlatformStub.login(userName);
        openPage(Constants.URL_USER).login(token);
        await(() -> calls.stream().anyMatch(c -> c.startsWith("login ")));
        return token;
    }

    private void afterHello() {
        // Runs five seconds of main-looper time so work the SDK posts with a delay after login has
        // finished before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void loginHandsIdsAndTokenToGameAndShowsHello() throws Exception {
        String token = login("alice");
        assertTrue(calls.get(0).endsWith(" " + token));
        // In a login line, field 1 (after "login") is the id, which must equal the user id stored
        // from the after-login answer.
        assertEquals(GameConfigManager.getInstance().getUserInfo().getUser().getUserId(), calls.get(0).split(" ")[1]);
        assertTrue(page.isFinishing());
        TextView hello = game.findViewById(R.id.txt_status);
        assertEquals("Hello, alice", hello.getText().toString());
        // the default answer has no link popup and no ads: the float button follows the hello
        assertEquals(Collections.singletonList("popup_float_button"), queue());
    }

    @Test
    public void serverPopAndShowQcDecideQueue() throws Exception {
        // show_qc set to 1 queues the ads popup instead of the float button.
        PlatformStub.changeAfterLogin("show_qc", 1);
        login("gina");
        assertEquals(Collections.singletonList("popup_ads"), queue());

        // The changed answer survives restart() because the stub is not reset; with pop shown and
        // a link, the queue holds only pop_link after the saved-token login.
        PlatformStub.changeAfterLogin("pop", new JSONObject().put("is_show", true).put("link", Constants.BASE_URL_DOMAIN + "/popup"));
        calls.clear();
        restart();
        await(() -> !calls.isEmpty());
        assertEquals(Collections.singletonList("pop_link"), queue());
    }

    @SuppressWarnings("unchecked")
    private List<String> queue() throws Exception {
        Field field = CaldaZaSDK.class.getDeclaredField("queuePopups");
        field.setAccessible(true);
        // The copy fixes the queue's contents at this moment, so later SDK changes to the list
        // cannot alter the assertion.
        return new ArrayList<>((List<String>) field.get(sdk));
    }

    @Test
    public void failedAfterLoginLogsErrorAndNeverLogsIn() {
        // A null userInfo makes the after-login step fail; the failure appears only as a log line,
        // no listener callback runs, and the login page stays open.
        PlatformStub.changeAfterLogin("userInfo", null);
        sdk.login();
        openPage(Constants.URL_USER).login(PlatformStub.login("hank"));
        await(() -> ShadowLog.getLogsForTag("CaldaZaSDK").stream()
                .anyMatch(l -> l.msg.equals("onError CaldaZaListener: Unable to login to CaldaZa server")));
        assertTrue(calls.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void savedTokenLogsInAgainOnRestart() throws Exception {
        String token = login("bob");
        calls.clear();
        // The token from the first login is stored, so the new game logs in with it without
        // opening the login page.
        restart();
        await(() -> !calls.isEmpty());
        assertTrue(calls.get(0).endsWith(" " + token));
    }

    @Test
    public void logoutEndsSession() {
        login("carol");
        afterHello();
        String userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
        // The id is read before logout, because logout ends the session the id comes from.
        sdk.logout();
        await(() -> calls.contains("logout " + userId));
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void paymentPageResultReachesGame() {
        login("dave");
        afterHello();
        sdk.payment("order-7");
        // The payment page URL carries the order id as its state parameter.
        JsBridge bridge = openPage(Constants.URL_PAYMENT + "?state=order-7");
        // The payload uses single quotes and is still accepted; the listener line reflects
        // user_id, order_id, platform_price, state and is_sandbox.
        bridge.payment("{'status':true,'user_id':'u1','order_id':'o-1','platform_price':'500','state':'order-7','is_sandbox':'1'}");
        await(() -> calls.contains("pay u1 o-1 500 order-7 1"));

        // A payload with status false is reported only through a log line carrying its message;
        // the count of pay lines stays at one.
        bridge.payment("{'status':false,'message':'card declined'}");
        await(() -> ShadowLog.getLogsForTag("CaldaZaSDK").stream()
                .anyMatch(l -> l.msg.equals("onError CaldaZaListener: card declined")));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("pay ")).count());
        bridge.close();
        await(page::isFinishing);
    }

    @Test
    public void closingLoginFormTellsGame() {
        sdk.login();
        // Closing the login page finishes it and calls the listener's onLoginFormClose.
        openPage(Constants.URL_USER).close();
        await(page::isFinishing);
        assertEquals("form closed", calls.get(0));
    }

    @Test
    public void forceLogoutShowsDialog() {
        // the after-login call answers 403 for a token the platform does not know
        sdk.login();
        openPage(Constants.URL_USER).login("unknown-token");
        assertForceLogoutDialog();

        // the check on resume says the session is gone
        login("erin");
        afterHello();
        GameConfigManager.getInstance().setAccessToken(game, "revoked-token");
        // Pausing and resuming the game runs the session check again, and the check fails for the
        // revoked token.
        gameController.pause().resume();
        assertForceLogoutDialog();
    }

    private void assertForceLogoutDialog() {
        // Waits until a dialog is showing, checks that it is the force-logout dialog by its title
        // text, dismisses it, and waits until the SDK reports that it is logged out.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.title_force_logout), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.dismiss();
        await(() -> !sdk.isLoggedIn());
    }

    @Test
    public void activityResultsReachTheirManagers() {
        // Results are routed to the Google or Facebook manager by request code, as the log line
        // each manager writes shows.
        sdk.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "f@example.org"));
        sdk.onActivityResult(64207, Activity.RESULT_CANCELED, new Intent());
        assertTrue(ShadowLog.getLogsForTag("GoogleAuthManager").stream().anyMatch(l -> l.msg.equals("Google sign-in: f@example.org")));
        assertTrue(ShadowLog.getLogsForTag("FacebookManager").stream().anyMatch(l -> l.msg.startsWith("onActivityResult 64207")));
    }

    @Test
    public void facebookShareOffersInstallOrStartsTheShareFlow() {
        // Android starts the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        sdk.shareImageFacebook(game, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(game.getString(R.string.dialog_share_image_facebook), shadowOf(dialog).getMessage().toString());
        // Without the Facebook app installed, the dialog's positive button opens the app's market
        // page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.facebook.katana", shadowOf(game).getNextStartedActivity().getDataString());

        // with the Facebook app installed: the app opens, then Facebook's share dialog starts FacebookActivity
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // Registering an activity with a MAIN/LAUNCHER filter makes the package manager treat the
        // Facebook app as installed, so the second share takes the share path.
        packages.addActivityIfNotPresent(facebook);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(facebook, launcher);
        // Removes the market intent from the first share so that only activities started by the
        // second share are read below.
        shadowOf(game).clearNextStartedActivities();
        sdk.shareImageFacebook(game, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals(FacebookActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(facebook, shadowOf(game).getNextStartedActivity().getComponent());
        Validate.hasContentProvider(game); // the provider a bitmap photo reaches the Facebook app through
    }
}
