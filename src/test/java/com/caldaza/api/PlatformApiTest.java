/*
 * Runs the SDK's platform tasks against the stub server started by TestSupport and checks two
 * things: what each task hands its listener, and the fields the stub recorded for the request. The
 * tasks covered are before and after auth, pay items, in-game notices, the force-logout check, the
 * character save, the PayPal receipt, push-token registration, the read mark and client events.
 * Before each test, setUp starts the stub, clears its recorded requests, builds an activity and
 * stores an app key and empty character info; after each test, tearDown resets PlatformStub.
 * Listener results arrive asynchronously, so every test waits on the shared results list or an
 * AtomicReference before asserting.
 */
package com.caldaza.api;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caldaza.CaldaZaSDK;
import com.caldaza.TestSupport;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;
import com.caldaza.model.IngameNoti;
import com.caldaza.model.MItemPayment;
import com.caldaza.model.UserInfo;
import com.caldaza.stub.PlatformStub;
import com.caldaza.stub.StubServer;
import com.caldaza.utils.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The platform calls as the SDK makes them, against the stub platform server. */
@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {

    private Activity activity;
    /**
     * Synchronized because listener callbacks add to it while the test thread polls it inside
     * await; each test reads its entries in arrival order.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        TestSupport.startStub();
        // Empties the stub's request log so that last() only ever sees requests sent during this
        // test.
        StubServer.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaldaZaSDK.activity = activity;
        GameConfigManager.getInstance().setAppKey(activity, "app-key-7");
        // Empty character info before each test, so a task never picks up role or area ids saved
        // by an earlier test; characterSavedThenPaypalReceiptCarriesIt sets its own through
        // SaveCharacterTask.
        GameConfigManager.getInstance().setCharacterInfo(new GameConfigManager.CharacterInfo());
    }

    @After
    public void tearDown() {
        PlatformStub.reset();
    }

    /**
     * The stub issues a token for the user name, and the token is stored as the access token the
     * tasks send; it is returned so a test can compare it with the token field of a recorded
     * request.
     */
    private String loginAs(String user) {
        String token = PlatformStub.login(user);
        GameConfigManager.getInstance().setAccessToken(activity, token);
        return token;
    }

    /**
     * Waits until the stub has recorded at least one request of this kind, then returns the newest
     * one (the list's last entry); the list is fetched again after the wait so it includes the
     * request that ended the wait.
     */
    private static Map<String, String> last(String what) {
        await(() -> !StubServer.received(what).isEmpty());
        List<Map<String, String>> all = StubServer.received(what);
        return all.get(all.size() - 1);
    }

    /**
     * Each outcome becomes one entry in results: the UserInfo, or the marker "null user" when
     * success carries null, the Throwable, or "forceLogout"; this lets a test compare the whole
     * list, for example with ["forceLogout"].
     */
    private GetInfoAfterAuthenTask.Listener afterAuthListener() {
        return new GetInfoAfterAuthenTask.Listener() {
            public void onSuccess(UserInfo userInfo) {
                results.add(userInfo == null ? "null user" : userInfo);
            }

            public void onFailure(Throwable t) {
                results.add(t);
            }

            public void forceLogout() {
                results.add("forceLogout");
            }
        };
    }

    @Test
    public void beforeAuthDeliversConfigAndAddsToStoredCookies() {
        // Two cookies are stored beforehand so the test can check that the request sends them and
        // that the answer's cookie is added to them rather than replacing them.
        Preference.save(activity, "shared_pref_cookies", new HashSet<>(Arrays.asList("a=1", "b=2")));
        new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
            public void onSuccess(Game game, boolean showLogo) {
                results.add(game);
                results.add(showLogo);
            }

            public void onFailure(Throwable t) {
                results.add(t);
            }
        }).execute();
        await(() -> !results.isEmpty());
        // onSuccess adds the game first and showLogo second, which is why index 0 is cast to Game
        // and index 1 is compared with true.
        Game game = (Game) results.get(0);
        assertEquals(true, results.get(1));
        assertEquals("10,20,30", game.getLevel());
        // the sign decodes to the app key on the server
        Map<String, String> sent = last("before_auth");
        assertEquals("app-key-7", sent.get("app_key"));
        assertTrue(sent.get("cookie").contains("a=1") && sent.get("cookie").contains("b=2"));
        // the new cookie joins the stored ones, so the next request still sends them
        HashSet<String> stored = (HashSet<String>) Preference.getStringSet(activity, "shared_pref_cookies", null);
        // Three entries: the two stored beforehand plus the caldaza_device cookie from this
        // answer.
        assertEquals(3, stored.size());
        assertTrue(stored.contains("a=1") && stored.contains("b=2"));
        assertTrue(stored.stream().anyMatch(c -> c.startsWith("caldaza_device=")));
    }

    @Test
    public void afterAuthStoresSessionDataAndUnknownTokenForcesLogout() {
        loginAs("alice");
        new GetInfoAfterAuthenTask(afterAuthListener()).execute();
        await(() -> !results.isEmpty());
        UserInfo info = (UserInfo) results.get(0);
        assertEquals("alice", info.getUser().getUserName());
        assertEquals(PlatformStub.userId("alice"), info.getUser().getUserId());
        assertTrue(info.isEnableTimer());
        GameConfigManager config = GameConfigManager.getInstance();
        // The stub's default answer has two top-level menu items, and the first has two sub-menu
        // entries; the after-auth task stored them in the GameConfigManager singleton.
        assertEquals(2, config.getMobMenu().getMenuItems().size());
        assertEquals(2, config.getMobMenu().getMenuItems().get(0).getSubMenu().size());
        assertFalse(config.getMobPopup().is_show());
        assertTrue(config.isHasUnreadNotifications());
        assertTrue(Preference.getBoolean(activity, "shared_pref_db_enabled", false));

        results.clear();
        // The stub never issued this token, so the task takes the forceLogout path; the list must
        // hold only that marker, with no success or failure entry.
        GameConfigManager.getInstance().setAccessToken(activity, "not-issued");
        new GetInfoAfterAuthenTask(afterAuthListener()).execute();
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList("forceLogout"), results);
    }

    @Test
    public void saveLoginOtherThanTrueStoresNothing() {
        loginAs("bob");
        // The menu is cleared first because the GameConfigManager singleton may still hold items
        // from another test; the empty check below then shows that this answer stored none.
        GameConfigManager.getInstance().clearMobMenu();
        // Any saveLogin value other than true counts: the task still reports success, but with a
        // null user, no menu and no db-enabled flag.
        PlatformStub.changeAfterLogin("saveLogin", "yes");
        new GetInfoAfterAuthenTask(afterAuthListener()).execute();
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList("null user"), results);
        assertTrue(GameConfigManager.getInstance().getMobMenu().getMenuItems().isEmpty());
        assertFalse(Preference.getBoolean(activity, "shared_pref_db_enabled", false));
    }

    @Test
    public void notificationWithoutTitleReportsFailureOnly() throws Exception {
        loginAs("frank");
        // A notification entry with id and noti but no title makes parsing throw a JSONException;
        // the single entry shows that onFailure ran and onSuccess did not.
        PlatformStub.changeAfterLogin("ntf", new JSONArray().put(new JSONObject().put("id", 3).put("noti", true)));
        new GetInfoAfterAuthenTask(afterAuthListener()).execute();
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof JSONException);
    }

    @Test
    public void payItemsListed() {
        AtomicReference<ArrayList<MItemPayment>> items = new AtomicReference<>();
        new GetPayItemTask(activity, new GetPayItemTask.Listener() {
            public void onSuccess(ArrayList<MItemPayment> list) {
                items.set(list);
            }

            public void onFailure(Throwable t) {
                // A failure is turned into an error, so the await only ends through onSuccess.
                throw new AssertionError(t);
            }
        }).execute();
        await(() -> items.get() != null);
        assertEquals(3, items.get().size());
        // Item image URLs are built from the API base URL in the caldaza.api.url system property
        // followed by /plf/images/.
        assertTrue(items.get().get(0).getUrlPng().startsWith(System.getProperty("caldaza.api.url") + "/plf/images/"));
    }

    @Test
    public void ingameNoticesListed() {
        AtomicReference<ArrayList<IngameNoti>> notices = new AtomicReference<>();
        new GetIngameNotificationTask(activity, new GetIngameNotificationTask.Listener() {
            public void onSuccess(ArrayList<IngameNoti> list) {
                notices.set(list);
            }

            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        }).execute();
        await(() -> notices.get() != null);
        assertEquals(2, notices.get().size());
        assertEquals(2, notices.get().get(1).getType());
        // The request the task sent carried tablet "0".
        assertEquals("0", last("ingame_noti").get("tablet"));
    }

    @Test
    public void forceLogoutCheckFollowsToken() {
        // First a token the stub just issued, then one it never issued; the expected results are
        // true and then false.
        for (String token : new String[]{loginAs("carol"), "not-issued"}) {
            GameConfigManager.getInstance().setAccessToken(activity, token);
            new GetCheckForceLogoutTask(activity, new GetCheckForceLogoutTask.Listener() {
                public void onSuccess(Boolean isAuth) {
                    results.add(isAuth);
                }

                public void onFailure(Throwable t) {
                    results.add(t);
                }
            }).execute();
            // The target size is one more than the current count, so each round waits for exactly
            // its own callback before the next token is set; this keeps the results in token
            // order.
            int size = results.size() + 1;
            await(() -> results.size() == size);
        }
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void characterSavedThenPaypalReceiptCarriesIt() {
        String token = loginAs("dave");
        // The constructor takes area id, area name, role id and role name in that order, as the
        // recorded fields below show; non-ASCII names must arrive unchanged.
        new SaveCharacterTask("area1", "Bắc", "role9", "Hiệp Sĩ").execute();
        Map<String, String> character = last("character");
        assertEquals("role9", character.get("roleid"));
        assertEquals("area1", character.get("areaid"));
        assertEquals("Hiệp Sĩ", character.get("rolename"));
        assertEquals("Bắc", character.get("areaname"));
        assertEquals(token, character.get("token"));

        AtomicReference<Integer> code = new AtomicReference<>();
        // onFailure stores -1 so the await also ends when the call fails; the 200 check then fails
        // instead of the test hanging.
        new ProcessPaypalReceiptTask("receipt-1", new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                code.set(response.code());
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                code.set(-1);
            }
        }).execute();
        await(() -> code.get() != null);
        assertEquals(200, (int) code.get());
        Map<String, String> receipt = last("paypal_receipt");
        assertEquals("receipt-1", receipt.get("transaction_receipt"));
        // The receipt request carries the area and role ids from the character saved just before,
        // not values passed to the receipt task.
        assertEquals("area1", receipt.get("game_area_id"));
        assertEquals("role9", receipt.get("game_role_id"));
    }

    @Test
    public void tokenRegisteredWithBothServers() {
        // One task sends two requests: push_token gets the user id and registration id, and
        // platform_token gets the registration id.
        new RegisterTokenAndTask("1001", "reg-abc").execute();
        Map<String, String> push = last("push_token");
        assertEquals("1001", push.get("user_id"));
        assertEquals("reg-abc", push.get("regid"));
        assertEquals("reg-abc", last("platform_token").get("regid"));
    }

    @Test
    public void readSaved() {
        String token = loginAs("erin");
        new SaveReadTask().execute();
        // execute returns before the request is sent; last() waits for the stub to record it.
        assertEquals(token, last("read").get("token"));
    }

    @Test
    public void eventSentEncrypted() throws Exception {
        // The role id set on the EventClientManager singleton is sent as role_id with each event.
        EventClientManager.getInstance(activity).setCaldazaRoleId("role3");
        HashMap<String, Object> values = new HashMap<>();
        values.put("af_revenue", 1.5);
        // callers run it off the main thread; it returns once the server answered
        Thread thread = new Thread(() -> EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", values));
        thread.start();
        thread.join();
        Map<String, String> event = last("event");
        assertEquals("af_purchase", event.get("event"));
        assertEquals("normal", event.get("type"));
        assertEquals("role3", event.get("role_id"));
        // The values map is sent as JSON text inside the values field, so the check looks for the
        // serialized pair "af_revenue":1.5.
        assertTrue(event.get("values").contains("\"af_revenue\":1.5"));
    }

    @Test
    public void decodeNeedsJsonWithData() {
        // decode returns null both for text that is not JSON and for JSON that has no data field.
        assertNull(RestfulApi.decode("not json"));
        assertNull(RestfulApi.decode("{\"status\":1}"));
    }
}
