/*
 * Tests the dashboard, web dialogs, deep links and in-game notices that the SDK opens in the game
 * activity after a login on the stub server. setUp initialises the SDK with "dashboard-key" and
 * waits for the game config. It then registers a receiver that records the category of every
 * com.caldaza.broadcast intent, so tests can see when the SDK asks for the float button. login
 * stores a stub token and sends the "login" broadcast the login page would send. The fragment,
 * webView, urls, menu, clickedMenu and tap helpers find dialogs, read the URLs their web views
 * loaded, read the dashboard's private menu and tap its rows.
 */
package com.caldaza.gui.dialog;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.TestSupport;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.BannerDialogFragment;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.DialogInGameFragment;
import com.caldaza.js.CmdDashboard;
import com.caldaza.model.ItemMenuDashboard;
import com.caldaza.stub.PlatformStub;
import com.caldaza.utils.Constants;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Dashboard, web dialogs, deep links and in-game notices, after a login on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String WEB = Constants.BASE_URL_DOMAIN;
    private Activity game;
    private CaldaZaSDK sdk;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        PlatformStub.reset();
        TestSupport.resetSdk();
        // These two statics are cleared as well, so no notice view or dashboard command instance
        // from an earlier test remains.
        TestSupport.setStatic(CaldaZaSDK.class, "viewNotice", null);
        TestSupport.setStatic(CmdDashboard.class, "INSTANCE", null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        game = controller.get();
        sdk = CaldaZaSDK.getInstance();
        sdk.init(game, "dashboard-key");
        controller.start().resume().visible();
        await(() -> GameConfigManager.getInstance().getGameConfig() != null);
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the category extra, for example "login" or "float_button".
                broadcasts.add(intent.getStringExtra("category"));
            }
        }, new IntentFilter("com.caldaza.broadcast"));
    }

    /** What the login page's bridge does: keep the token, then broadcast "login". */
    private void login() {
        GameConfigManager.getInstance().setAccessToken(game, PlatformStub.login("dash"));
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "login"));
        // Waits for the SDK to answer the broadcast by loading the user info, then runs six
        // seconds of main-looper time so its delayed post-login work has finished.
        await(() -> GameConfigManager.getInstance().getUserInfo() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Idles first so fragments that were added or removed by earlier calls are settled;
        // returns the first fragment of the type, or null, which tests use to show that a dialog
        // was dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : game.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search; a view that is neither a WebView nor a ViewGroup ends the loop at
        // once and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** URLs the web views under the view loaded, in view order (null: not loaded yet). */
    private static List<String> urls(View view) {
        List<String> urls = new ArrayList<>();
        if (view instanceof WebView) {
            urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                urls.addAll(urls(((ViewGroup) view).getChildAt(i)));
            }
        }
        return urls;
    }

    private static List<ItemMenuDashboard> menu(CaldaZaDashboardNewDialog dialog) throws Exception {
        // Reads the dialog's private menu list by reflection so tests can see which item is marked
        // clicked.
        Field field = CaldaZaDashboardNewDialog.class.getDeclaredField("listItemMenuDashboard");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ItemMenuDashboard> items = (List<ItemMenuDashboard>) field.get(dialog);
        return items;
    }

    /**
     * Returns the id of the first item marked clicked, or -1 when none is.
     */
    private static int clickedMenu(CaldaZaDashboardNewDialog dialog) throws Exception {
        for (ItemMenuDashboard item : menu(dialog)) {
            if (item.isClick()) {
                return item.getId_menu();
            }
        }
        return -1;
    }

    private static void tap(View view) {
        // getLeft and getTop are in the parent's coordinates, so x and y are the row's centre
        // inside the RecyclerView that receives the events.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        RecyclerView list = (RecyclerView) view.getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event 50 ms after the down event, at the same point, forms a tap that the list
        // handles as a click on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardOpensOnLowestPriorityItemOrGivenId() throws Exception {
        login();
        sdk.dashboardNew();
        CaldaZaDashboardNewDialog dialog = fragment(CaldaZaDashboardNewDialog.class);
        // With no id given, the dashboard opens on menu item 1, which loads /news; the
        // show_dashboard preference stays true while the dialog is open.
        assertEquals(1, clickedMenu(dialog));
        assertEquals(WEB + "/news", urls(dialog.getView()).get(0));
        assertTrue(Preference.getBoolean(game, "shared_pref_show_dashboard", false));

        dialog.getView().findViewById(R.id.btn_close).performClick();
        assertNull(fragment(CaldaZaDashboardNewDialog.class));
        // The close button clears the preference and broadcasts float_button.
        assertFalse(Preference.getBoolean(game, "shared_pref_show_dashboard", false));
        assertTrue(broadcasts.contains("float_button"));

        // Opening by id 4 marks that item and loads its page, /codes.
        sdk.openDashboardById(4);
        dialog = fragment(CaldaZaDashboardNewDialog.class);
        assertEquals(4, clickedMenu(dialog));
        assertEquals(WEB + "/codes", urls(dialog.getView()).get(0));
    }

    @Test
    public void menuClickLoadsSubMenuAndClearsItsDot() throws Exception {
        // A notification with id 5 and noti true, which the SDK stores as a pending dot for the
        // Gift codes entry (menu id 4).
        PlatformStub.changeAfterLogin("ntf", new JSONArray().put(new JSONObject().put("id", 5).put("title", "Codes").put("noti", true)));
        login();
        assertTrue(NotificationUtils.hasNtf(game, 5));
        sdk.dashboardNew();
        CaldaZaDashboardNewDialog dialog = fragment(CaldaZaDashboardNewDialog.class);
        RecyclerView list = dialog.getView().findViewById(R.id.recycleview_menu);
        // the column lists the menu from the last entry: Gift codes (id 4) first, with its dot
        View giftCodes = list.getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, giftCodes.findViewById(R.id.img_menu_ntf).getVisibility());

        tap(giftCodes);
        assertEquals(4, clickedMenu(dialog));
        assertEquals(WEB + "/codes", urls(dialog.getView()).get(0));
        // Tapping the entry clears notification 5, and the row is bound again without its dot, so
        // the view at position 0 is fetched anew.
        assertFalse(NotificationUtils.hasNtf(game, 5));
        giftCodes = list.getLayoutManager().findViewByPosition(0);
        assertEquals(View.GONE, giftCodes.findViewById(R.id.img_menu_ntf).getVisibility());
    }

    @Test
    public void customUrlShowsWebDialogAndFloatButtonFollowsDismissal() {
        login();
        broadcasts.clear();
        sdk.customUrl(WEB + "/custom");
        CaldaZaDialogStartWebFragment dialog = fragment(CaldaZaDialogStartWebFragment.class);
        assertEquals(List.of(WEB + "/custom"), urls(dialog.getView()));
        // The custom-URL web view also sends the app key header.
        assertEquals("dashboard-key", shadowOf(webView(dialog.getView())).getLastAdditionalHttpHeaders().get("caldaza-appkey"));
        // No float_button broadcast while the dialog is open; it is sent only after the close
        // below.
        assertFalse(broadcasts.contains("float_button"));

        dialog.getView().findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(CaldaZaDialogStartWebFragment.class));
        assertTrue(broadcasts.contains("float_button"));
    }

    private void deepLink(String kind, String param) {
        // The link is stored in the deep_link preference and an empty Intent is passed, so
        // setDeepLink works from the stored value; the param part is JSON telling it where to go.
        Preference.save(game, "deep_link", "gsas://" + kind + "?param=" + param);
        sdk.setDeepLink(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dismissAll() {
        // Dismisses every dialog fragment so the next deep link starts with no dialogs showing.
        for (Fragment f : game.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDeepLinkKindDoesWhatItSays() throws Exception {
        login();
        // notify_db takes a path and loads it on the web domain in the web-view dialog; the stored
        // link is then cleared.
        deepLink("notify_db", "{\"url_deep_link\":\"/events\"}");
        CaldaZaDialogWebviewFragment web = fragment(CaldaZaDialogWebviewFragment.class);
        assertEquals(List.of(WEB + "/events"), urls(web.getView()));
        assertTrue(TextUtils.isEmpty(Preference.getString(game, "deep_link")));
        dismissAll();

        deepLink("notify_banner", "{\"url_banner\":\"" + WEB + "/banner.png\",\"url_deep_link\":\"" + WEB + "/sale\",\"type_link\":\"webview\"}");
        BannerDialogFragment banner = fragment(BannerDialogFragment.class);
        // Tapping the banner image dismisses the banner and opens its url_deep_link in the
        // start-web dialog, because type_link is webview.
        banner.getView().findViewById(R.id.img_banner).performClick();
        assertNull(fragment(BannerDialogFragment.class));
        assertEquals(List.of(WEB + "/sale"), urls(fragment(CaldaZaDialogStartWebFragment.class).getView()));
        dismissAll();

        deepLink("notify_url", "{\"url_deep_link\":\"" + WEB + "/page\",\"type_link\":\"webview\"}");
        assertEquals(List.of(WEB + "/page"), urls(fragment(CaldaZaDialogStartWebFragment.class).getView()));
        dismissAll();

        // With type_link browser, the link is opened as an ACTION_VIEW intent instead of a dialog.
        deepLink("notify_url", "{\"url_deep_link\":\"" + WEB + "/out\",\"type_link\":\"browser\"}");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WEB + "/out", browser.getDataString());

        // notify_ge needs no parameters and opens the dashboard on menu item 4.
        deepLink("notify_ge", "{}");
        assertEquals(4, clickedMenu(fragment(CaldaZaDashboardNewDialog.class)));
    }

    @Test
    public void deepLinkBeforeLoginStartsLoginThenOpens() {
        // Before login, a deep link starts the login page and opens nothing; the link stays
        // stored.
        deepLink("notify_url", "{\"url_deep_link\":\"" + WEB + "/later\",\"type_link\":\"webview\"}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(CaldaZaActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(fragment(CaldaZaDialogStartWebFragment.class));

        login();
        // After login, the stored link is opened and the preference is cleared.
        assertEquals(List.of(WEB + "/later"), urls(fragment(CaldaZaDialogStartWebFragment.class).getView()));
        assertTrue(TextUtils.isEmpty(Preference.getString(game, "deep_link")));
    }

    @Test
    public void noticesScrollWithTheirTextsAndType2TapOpensInGameDialog() {
        login();
        // the notices run their whole scroll within one idle: keep them as they join the game's content
        final List<TextView> shown = new ArrayList<>();
        ((ViewGroup) game.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Each time a view joins the content root, every child of its notice layout except
                // the txt_notice view is kept, because the notices are added and removed again
                // within a single idle.
                ViewGroup notices = child.findViewById(R.id.layoutNotiIngame);
                for (int i = 0; notices != null && i < notices.getChildCount(); i++) {
                    if (notices.getChildAt(i).getId() != R.id.txt_notice) {
                        shown.add((TextView) notices.getChildAt(i));
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Ten minutes of main-looper time lets both notices run; the await then ensures both were
        // seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        await(() -> shown.size() == 2);
        assertEquals("Server maintenance at 10:00", shown.get(0).getText().toString());
        // The second notice keeps a trailing space in its text.
        assertEquals("New event ", shown.get(1).getText().toString());

        // Tapping the second notice opens the in-game dialog, which loads /event.
        shown.get(1).performClick();
        DialogInGameFragment dialog = fragment(DialogInGameFragment.class);
        assertEquals(List.of(WEB + "/event"), urls(dialog.getView()));
    }
}
