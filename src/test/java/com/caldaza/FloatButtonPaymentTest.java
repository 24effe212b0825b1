/*
 * Drives the SDK from a plain Robolectric activity that acts as the game. Each test starts the
 * stub server, resets the SDK's statics, then initializes and resumes it. Listener callbacks and
 * unpaid payment broadcasts are recorded as strings in calls. A login stores an access token and
 * sends a login broadcast, after which the floating button appears; later broadcasts, a shaken
 * accelerometer, server timer data and gif frames change what the button shows. Payment tests open
 * the native payment dialog, click a row, run PurchaseActivity on the started intent and pass its
 * result to onActivityResult; PurchaseActivity.answer decides paid or unpaid and is put back after
 * each test.
 */
package com.caldaza;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.PurchaseActivity;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CountDownTimerEgde;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.model.Game;
import com.caldaza.stub.PlatformStub;
import com.caldaza.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The floating button and the native payment, as the game drives the SDK. */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonPaymentTest {

    /**
     * Filled by the listener and by the payment receiver, in arrival order; tests match entries
     * such as "login <id>", "pay <user> <order> <product>" and "unpaid <message>".
     */
    private final List<String> calls = new ArrayList<>();
    private Activity game;
    private CaldaZaSDK sdk;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        StubServer.clear();
        // a new process: no singletons or statics left from the test before
        TestSupport.resetSdk();
        // CaldaZaHelper keeps the button and a receiver-registered flag in static fields, so both
        // are cleared and this test starts with neither.
        TestSupport.setStatic(CaldaZaHelper.class, "floatButton", null);
        TestSupport.setStatic(CaldaZaHelper.class, "receiverRegistered", false);
        // Robolectric's sensor manager starts with no sensors. An accelerometer is added before
        // the activity and the SDK start, and hiddenByBroadcastBackAfterShake later sends events
        // of this type.
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        game = controller.get();
        sdk = CaldaZaSDK.getInstance();
        // resetSdk ran first, so getInstance returned a new instance; the listener is set before
        // the activity is resumed.
        sdk.init(game, "app-key-float");
        sdk.setCaldaZaListener(new CaldaZaListener() {
            public void onLoginSuccessful(String id, String accountId, String accessToken) {
                calls.add("login " + id);
            }

            // Only the user, order id and product are recorded;
            // paidPurchaseSendsReceiptAndReachesGame compares exactly these three.
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                calls.add("pay " + userId + " " + orderId + " " + orderProduct);
            }

            public void onLoginFormClose() {
            }

            public void onError(int errorCode, String message) {
            }

            public void onLogoutSucessful(String userid) {
            }
        });
        controller.start().resume().visible();
        // Runs the main looper until GameConfigManager holds a config; the sleep and idle that
        // follow let work posted after that point finish before any test starts.
        await(() -> GameConfigManager.getInstance().getGameConfig() != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The status extra defaults to true, so a payment broadcast without a status is
                // not counted as unpaid.
                if ("payment".equals(intent.getStringExtra("category")) && !intent.getBooleanExtra("status", true)) {
                    calls.add("unpaid " + intent.getStringExtra("message"));
                }
            }
        }, new IntentFilter("com.caldaza.broadcast"));
    }

    @After
    public void tearDown() {
        PlatformStub.reset();
        // Puts back the answer saved in UNPAID, so a test that replaced it cannot change the next
        // test's purchase.
        PurchaseActivity.answer = UNPAID;
    }

    /**
     * Initialized once when the class loads, before any test assigns PurchaseActivity.answer, so
     * it holds the answer PurchaseActivity starts with.
     */
    private static final PurchaseActivity.Answer UNPAID = PurchaseActivity.answer;

    /** Logs in as the login page does, then lets the hello popup pass. */
    private void login(String user) {
        // PlatformStub.login returns a token for the user name. The token is stored before the
        // login broadcast is sent, and the await then runs the main looper until the listener has
        // recorded a login.
        GameConfigManager.getInstance().setAccessToken(game, PlatformStub.login(user));
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "login"));
        await(() -> calls.stream().anyMatch(c -> c.startsWith("login ")));
        idle(5);
    }

    private static void idle(int seconds) {
        // idleFor moves Robolectric's main looper clock forward by the given seconds and runs
        // every task posted with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View button() {
        return game.findViewById(R.id.float_button);
    }

    private void broadcast(Intent intent) {
        // Only receivers registered for this action get the intent, and LocalBroadcastManager
        // delivers through the main looper, so the idle is needed before a test checks the result.
        LocalBroadcastManager.getInstance(game).sendBroadcast(intent.setAction("com.caldaza.broadcast"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // floating button

    @Test
    public void buttonShowsAfterLoginAndTapOpensDashboard() {
        assertNull(button());
        login("float-user");
        assertNotNull(button());
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap swaps the button for the dashboard: the fragment is found by its tag and the
        // button view is gone.
        assertNotNull(game.getFragmentManager().findFragmentByTag("Dashboard Fragment"));
        assertNull(button());
    }

    @Test
    public void noButtonWhenConfigClearsShowLogo() {
        // The config is replaced before login. After that, even an explicit float_button broadcast
        // adds no button.
        GameConfigManager.getInstance().setGameConfig(Game.parse("{\"ex\":{\"show_logo\":false}}"));
        login("float-nologo");
        broadcast(new Intent().putExtra("category", "float_button"));
        assertNull(button());
    }

    @Test
    public void hiddenByBroadcastBackAfterShake() {
        login("float-shake");
        broadcast(new Intent().putExtra("category", "hide_float_button"));
        assertNull(button());
        broadcast(new Intent().putExtra("category", "float_button"));
        // After a hide broadcast, the show broadcast alone does not bring the button back.
        assertNull(button());
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // A single accelerometer event with 30 along the x axis is the shake that restores the
        // button.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(button());
    }

    @Test
    public void timerCountsDownToSavedEndAndEnds() throws Exception {
        // The end is six seconds from now, in epoch seconds, and the timer entry starts one minute
        // before it. With an end of 1,000,006 the base checked below must be 1,000,006,000 ms.
        long end = System.currentTimeMillis() / 1000L + 6;
        PlatformStub.changeAfterLogin("timer", new JSONArray().put(new JSONObject().put("start_time", end - 60).put("end_time", end)));
        login("float-timer");
        CountdownChronometer timer = game.findViewById(R.id.float_button_timer);
        assertEquals(end * 1000L, timer.getBase());
        // Robolectric never reports the game's window visible, which the countdown waits for
        game.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(timer.isRunning());
        // the countdown reads the wall clock: wait for the saved end
        for (int i = 0; i < 100 && timer.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // When the countdown ends, the timer is hidden and is left showing 0.
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals("0", timer.getText().toString());
    }

    @Test
    public void countdownStartedAfterEndReportsCompleteOnce() {
        List<Chronometer> completed = new ArrayList<>();
        // One second in the past, in epoch milliseconds, so both views are already over when they
        // run.
        long past = System.currentTimeMillis() - 1000;
        CountdownChronometer chronometer = new CountdownChronometer(game, past);
        chronometer.setOnCompleteListener(completed::add);
        CountDownTimerEgde egde = new CountDownTimerEgde(game, past);
        egde.setOnCompleteListener(completed::add);
        // Both chronometer types must behave the same way: started, shown, then hidden and shown
        // again.
        for (Chronometer view : new Chronometer[]{chronometer, egde}) {
            view.start();
            view.dispatchWindowVisibilityChanged(View.VISIBLE);
            // hidden and shown again: nothing more to report
            view.dispatchWindowVisibilityChanged(View.GONE);
            view.dispatchWindowVisibilityChanged(View.VISIBLE);
        }
        // Each view reported completion exactly once, the CountdownChronometer first.
        assertEquals(List.of(chronometer, egde), completed);
    }

    @Test
    public void countdownKeepsZeroMinutesUnderAnHour() {
        // one hour and five seconds left, with most of a second to spare
        long end = System.currentTimeMillis() + 3605_900L;
        // 3,605.9 seconds left is 1 hour, 0 minutes and 5 seconds. Minutes keep two digits when
        // hours are shown, so both view types give "1:00:05".
        assertEquals("1:00:05", new CountdownChronometer(game, end).getText().toString());
        assertEquals("1:00:05", new CountDownTimerEgde(game, end).getText().toString());
    }

    @Test
    public void gifFramesFromServerPlayOnButton() throws Exception {
        login("float-gif");
        // The frame images are served by the stub server under the API URL held in the
        // caldaza.api.url system property.
        String images = System.getProperty("caldaza.api.url") + "/plf/images/";
        String gif = new JSONObject().put("frames", new JSONArray().put(images + "gif1.png").put(images + "gif2.png")).put("duration", 80).toString();
        // A gcm broadcast with noti set, whose gif_data holds two frame URLs and an 80 ms
        // duration. The logo only changes once the frames have loaded, hence the await.
        broadcast(new Intent().putExtra("category", "gcm").putExtra("id", "7").putExtra("title", "Event").putExtra("noti", "true").putExtra("gif_data", gif));
        ImageView logo = game.findViewById(R.id.float_button_logo);
        await(() -> logo.getDrawable() instanceof AnimationDrawable);
        AnimationDrawable animation = (AnimationDrawable) logo.getDrawable();
        assertEquals(2, animation.getNumberOfFrames());
        // Index 1 is the second frame, and it carries the duration from gif_data.
        assertEquals(80, animation.getDuration(1));
        assertTrue(animation.isRunning());
    }

    // native payment

    private ListView payList() {
        // Opens the dialog as the game would, with the string "state-1". The rows come from the
        // server, so the await waits for at least one row before returning.
        sdk.paymentNative("state-1");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) game.getFragmentManager().findFragmentByTag("dialog_payment");
        ListView list = dialog.getDialog().findViewById(R.id.float_pay_list);
        await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** Picks the row, runs the store's purchase screen and hands its result back as the launcher does. */
    private void buy(ListView list, int row) {
        // performItemClick needs a row view, so one is built from the adapter; the row index is
        // passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The SDK must start the purchase screen for a result with request code 10001, and the
        // same code is passed back to onActivityResult.
        assertEquals(10001, started.requestCode);
        // Creating PurchaseActivity with the started intent makes it set its result from
        // PurchaseActivity.answer; its shadow exposes that result code and intent.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get();
        sdk.onActivityResult(started.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    @Test
    public void dialogListsServerItems() {
        login("pay-list");
        ListView list = payList();
        // The server offers three items, and row 1 is checked for its name and price text.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("200 gems", ((TextView) row.findViewById(R.id.float_pay_name)).getText().toString());
        assertEquals("2.99", ((TextView) row.findViewById(R.id.float_pay_price)).getText().toString());
    }

    @Test
    public void purchaseWithStoreAsShippedEndsUnpaid() {
        login("pay-unpaid");
        // Row 0 is bought with the answer PurchaseActivity starts with. The purchase ends in an
        // unpaid broadcast whose message carries response 1, the listener gets no pay call, and no
        // receipt is posted.
        buy(payList(), 0);
        await(() -> calls.contains("unpaid Purchase cancelled (response: 1)"));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("pay ")));
        assertTrue(StubServer.received("google_receipt").isEmpty());
    }

    @Test
    public void paidPurchaseSendsReceiptAndReachesGame() {
        login("pay-paid");
        String userId = PlatformStub.userId("pay-paid");
        // Replaces the answer for this test only, since tearDown restores it. It returns a
        // successful purchase whose product id and developer payload are copied from the request
        // intent, so they match what the SDK sent.
        PurchaseActivity.answer = request -> {
            try {
                JSONObject purchase = new JSONObject().put("orderId", "GPA.1234").put("productId", request.getStringExtra("ITEM_ID"))
                        .put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", request.getStringExtra("DEVELOPER_PAYLOAD"));
                return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "sig");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // Row 2 is the gems_300 product. The listener must get the platform user id, the order id
        // from the purchase data and that product.
        buy(payList(), 2);
        await(() -> calls.stream().anyMatch(c -> c.startsWith("pay ")));
        assertTrue(calls.contains("pay " + userId + " GPA.1234 gems_300"));
        // The receipt posted to google_receipt must carry the purchase data, which is found here
        // by its order id.
        Map<String, String> receipt = StubServer.received("google_receipt").get(0);
        assertTrue(receipt.get("transaction_receipt").contains("GPA.1234"));
    }

    @Test
    public void paymentNativeBeforeLoginAsksToLogin() {
        // Without a login, the call only shows a toast and opens no dialog.
        sdk.paymentNative();
        assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
        assertNull(game.getFragmentManager().findFragmentByTag("dialog_payment"));
    }
}
