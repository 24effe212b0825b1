/*
 * Tests the ad module against the stub ad server, inside a Robolectric activity with Wi-Fi
 * connected. It covers popup and video ads from the loaded model through dialog, clicks and close;
 * the offer wall fragment with its featured pager, grid and error paths; the install-tracking
 * posts; and NetUtils fetching binary data. A shared AdListener writes each callback as a string
 * into events, so tests compare the whole sequence through events.toString(). Tests steer the
 * server through static fields of AdServerStub, and they compare StubServer.received counts with
 * counts taken before acting.
 */
package com.caldaza.ads;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.caldaza.TestSupport;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.dialogs.VideoDialog;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.views.MobImageView;
import com.caldaza.stub.AdServerStub;
import com.caldaza.stub.StubServer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    /**
     * Entries look like "loaded", "opened", "closed", "error <code>" and "banner <position>", kept
     * in the order the callbacks arrive.
     */
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdLoadedError(int errorCode, String errStr) {
            events.add("error " + errorCode);
        }

        @Override
        public void onAdOpened() {
            events.add("opened");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onClickBanners(int position) {
            events.add("banner " + position);
        }
    };

    @Before
    public void setUp() {
        TestSupport.startStub();
        // Each test gets a new resumed activity. connectWifi gives it an active network, which the
        // no-network tests remove again through connectivity().
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.connectWifi(activity);
        // setUp resets only these two flags; tests that use adType, imageCount or the video fields
        // set them first.
        AdServerStub.firstBanner = "png";
        AdServerStub.offerWallDown = false;
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /*
     * The first commit's KEYAES yields no valid AES key, so get_ads can't be decrypted: the ad the
     * stub would send enters where Ads hands the decrypted model on.
     */
    private void setUpAd(CallbackPopupAds popup, CallbackVideoAds video) {
        // The ad JSON the server builds for Constants.DOMAIN is parsed with Gson. The popup
        // callback wins when both are given, so callers pass null for the one they don't use.
        MAdNew model = new Gson().fromJson(AdServerStub.adJson(Constants.DOMAIN), MAdNew.class);
        if (popup != null) {
            popup.onSetupAds(model);
        } else {
            video.onSetupAds(model);
        }
        // Loading finishes through a callback, so the await runs the looper until the first event
        // arrives; that event must be loaded and must be the only one.
        await(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
    }

    private OfferWallFragment offerWall() {
        // Built with the activity, unlike newInstance, and wired to the shared listener.
        OfferWallFragment fragment = new OfferWallFragment(activity);
        fragment.setAdListener(listener);
        return fragment;
    }

    @Test
    public void popupAdLoadsAllImagesThenShowsClicksAndCloses() {
        // get_ads requests from earlier tests stay recorded, so the count taken before loadAd
        // shows when this load's request has arrived.
        int requests = StubServer.received("ads/get_ads").size();
        AdServerStub.adType = "POPUP";
        AdServerStub.imageCount = 3;
        Ads ads = new Ads(activity, listener);
        ads.loadAd();
        await(() -> StubServer.received("ads/get_ads").size() > requests);
        // The request itself yields no model, so the popup callback is fed the model directly.
        setUpAd(Ads.callbackPopupAds, null);

        ads.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Three images give a Type_1_3_Dialog whose pager has three pages.
        assertTrue(dialog instanceof Type_1_3_Dialog);
        ViewPager pager = dialog.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // every page shows the bytes that arrived for its image
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            // idle(0) runs the tasks already due, so the page just selected is built and can be
            // found by its tag.
            idle(0);
            MobImageView image = pager.findViewWithTag("banner-view-" + i).findViewById(R.id.image_type_1_to_4);
            assertNotNull(image.getDrawable());
        }
        dialog.findViewById(R.id.btn_close).performClick();
        idle(0);
        // The close button reports opened and then closed, each once.
        assertEquals("[loaded, opened, closed]", events.toString());

        ads.show();
        idle(0);
        pager = ShadowDialog.getLatestDialog().findViewById(R.id.view_pager);
        MobImageView banner = pager.findViewWithTag("banner-view-0").findViewById(R.id.image_type_1_to_4);
        // Tapping the page tagged 0 reports banner 1 to the listener, closes the dialog and opens
        // the offer link with ACTION_VIEW.
        banner.onSingleTapUp(null);
        idle(0);
        assertEquals("[loaded, opened, closed, opened, banner 1, closed]", events.toString());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://game.example/offer0", opened.getDataString());
    }

    @Test
    public void popupAdImageThatFailsReportsError() {
        // Creating Ads sets the static callbackPopupAds used on the next line; the instance itself
        // is not needed.
        new Ads(activity, listener);
        // Only the popup1 image path is changed, to one the server does not have, so loading that
        // image fails with error 103.
        String ad = AdServerStub.adJson(Constants.DOMAIN).replace("/img/popup1", "/missing/popup1");
        Ads.callbackPopupAds.onSetupAds(new Gson().fromJson(ad, MAdNew.class));
        await(() -> !events.isEmpty());
        assertEquals("[error 103]", events.toString());
    }

    @Test
    public void popupShowBeforeModelOrWithoutNetworkFails() {
        Ads ads = new Ads(activity, listener);
        // The first show has no model yet and gives 101; after the active network is removed, the
        // second show gives 100.
        ads.show();
        connectivity().setActiveNetworkInfo(null);
        ads.show();
        assertEquals("[error 101, error 100]", events.toString());
    }

    @Test
    public void videoAdLoadsWhenPlayerIsReadyAndShowsCloseByType() {
        AdServerStub.adType = "VIDEO";
        // A ten-second video whose close control waits one second when the type is COUNTDOWN.
        AdServerStub.videoSeconds = 10;
        AdServerStub.closeSeconds = 1;
        // One pass per close type, each with cleared events and a new Ads.
        for (String type : new String[]{"IMMEDIATE", "COUNTDOWN", "VIDEO_TIME_UP"}) {
            events.clear();
            AdServerStub.closeType = type;
            Ads ads = new Ads(activity, listener);
            setUpAd(null, Ads.callbackVideoAds);
            ads.getVideoAds().show();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof VideoDialog);
            View close = dialog.findViewById(R.id.img_close);
            View area = dialog.findViewById(R.id.rl_close);
            View count = dialog.findViewById(R.id.tv_close);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_footer).getVisibility());
            switch (type) {
                case "IMMEDIATE":
                    assertEquals(View.VISIBLE, close.getVisibility());
                    break;
                case "COUNTDOWN":
                    assertEquals(View.VISIBLE, count.getVisibility());
                    assertEquals(View.GONE, close.getVisibility());
                    // While the countdown runs, tapping the close area does not close the dialog.
                    area.performClick();
                    assertTrue(dialog.isShowing());
                    // 2.5 seconds of looper time passes the one-second countdown with margin;
                    // after that the count is hidden and the close icon is shown.
                    idle(2500);
                    assertEquals(View.GONE, count.getVisibility());
                    assertEquals(View.VISIBLE, close.getVisibility());
                    break;
                default:
                    assertEquals(View.GONE, area.getVisibility());
                    // 10.5 seconds passes the end of the ten-second video. Only then does the
                    // close area appear, and the player view is hidden.
                    idle(10500);
                    assertEquals(View.VISIBLE, area.getVisibility());
                    assertEquals(View.VISIBLE, close.getVisibility());
                    assertEquals(View.GONE, dialog.findViewById(R.id.player_view).getVisibility());
                    break;
            }
            // By this point every type shows its close area, and a tap closes the dialog.
            area.performClick();
            idle(0);
            // STATE_READY comes again when playback starts, and each one reports loaded
            events.removeIf("loaded"::equals);
            // type is the assertion message, so a failure names the close type that failed.
            assertEquals(type, "[opened, closed]", events.toString());
        }
    }

    @Test
    public void videoAdReleasesItsPlayerWhenSetUpAgainOrClosedOtherwise() {
        AdServerStub.adType = "VIDEO";
        Ads ads = new Ads(activity, listener);
        setUpAd(null, Ads.callbackVideoAds);
        // player is a private field, so it is read by reflection.
        SimpleExoPlayer first = ReflectionHelpers.getField(ads.getVideoAds(), "player");
        events.clear();
        setUpAd(null, Ads.callbackVideoAds);
        // Setting up a second time leaves the first player idle.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());

        SimpleExoPlayer second = ReflectionHelpers.getField(ads.getVideoAds(), "player");
        ads.getVideoAds().show();
        // show plays on the second player, which is ready; close leaves it idle.
        assertEquals(Player.STATE_READY, second.getPlaybackState());
        ads.getVideoAds().close();
        assertEquals(Player.STATE_IDLE, second.getPlaybackState());
    }

    @Test
    public void offerWallShowsFeaturedPagerAndGrid() {
        OfferWallFragment fragment = offerWall();
        // commitNow attaches the fragment at once and the offer wall starts loading; the await
        // waits for the listener's result.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
        View view = fragment.getView();
        // Two featured items give two pager pages with one indicator each, and four entries fill
        // the grid.
        assertEquals(2, ((ViewPager) view.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.layout_offerwall_indicators)).getChildCount());
        assertEquals(4, ((GridView) view.findViewById(R.id.spotsView)).getAdapter().getCount());
    }

    @Test
    public void offerWallBuiltWithoutActivityOpensTheFeaturedItemShown() {
        OfferWallFragment fragment = OfferWallFragment.newInstance("a", "b");
        fragment.setAdListener(listener);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
        View view = fragment.getView();
        ViewPager pager = view.findViewById(R.id.view_pager);
        View download = view.findViewById(R.id.btn_download_now);
        // both pages are built; page 0's banner and download button open item 0, which has no coins
        ((MobImageView) pager.getChildAt(0).findViewById(R.id.image_display)).onSingleTapUp(null);
        assertEquals("http://game.example/open0", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals("http://game.example/open0", shadowOf(activity).getNextStartedActivity().getDataString());
        // item 1 has coins: only its coin button shows
        pager.setCurrentItem(1, false);
        // INVISIBLE keeps the download button's space in the layout while the button is hidden.
        assertEquals(View.INVISIBLE, download.getVisibility());
        view.findViewById(R.id.btn_coin).performClick();
        assertEquals("http://game.example/open1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offerWallFailedRequestOrBannerReportsErrorAndEndsProgress() {
        // When the offer wall request fails, loading reports error 100 and the progress dialog is
        // no longer showing.
        AdServerStub.offerWallDown = true;
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, offerWall()).commitNow();
        await(() -> !events.isEmpty());
        assertEquals("[error 100]", events.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        events.clear();
        AdServerStub.offerWallDown = false;
        // The request works again but the first banner image is missing, which gives error 103;
        // replace swaps in a new fragment.
        AdServerStub.firstBanner = "missing";
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, offerWall()).commitNow();
        await(() -> !events.isEmpty());
        assertEquals("[error 103]", events.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offerWallPagerTakesTheFirstBannersShapeAlsoFromAGif() {
        AdServerStub.firstBanner = "gif";
        OfferWallFragment fragment = offerWall();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await(() -> !events.isEmpty());
        // The pager's size follows the first banner's shape, and here that banner is a gif.
        ViewGroup.LayoutParams params = fragment.getView().findViewById(R.id.view_pager).getLayoutParams();
        // banners are 600x300
        assertEquals(params.width / 2, params.height, 1);
    }

    @Test
    public void offerWallWithoutNetworkReportsConnectionError() {
        connectivity().setActiveNetworkInfo(null);
        // There is nothing to await: with no network, the error is reported during commitNow.
        OfferWallFragment fragment = offerWall();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // loadAd reports it, and show does not again
        assertEquals("[error 100]", events.toString());
    }

    @Test
    public void firstLaunchPostedOncePerInstallAndInstallReferrerPosts() throws Exception {
        int launches = StubServer.received("ads/first_launch").size();
        int installs = StubServer.received("ads/install").size();
        // The API key is set before tracking starts, and the first_launch post must carry it as
        // app_key.
        AdsManager.setApiKey("app-key");
        AdsManager.startTracking(activity);
        // Tracking starts twice, yet only one first_launch post may follow.
        AdsManager.startTracking(activity);
        // The install-referrer broadcast is sent to this package and leads to the install post.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()));
        await(() -> StubServer.received("ads/first_launch").size() > launches
                && StubServer.received("ads/install").size() > installs);
        // Gives any second first_launch post time to arrive before the count is checked.
        Thread.sleep(300);
        List<java.util.Map<String, String>> posts = StubServer.received("ads/first_launch");
        assertEquals(launches + 1, posts.size());
        assertEquals("POST", posts.get(posts.size() - 1).get("method"));
        assertEquals("app-key", posts.get(posts.size() - 1).get("app_key"));
    }

    @Test
    public void binaryResponseReachesTheCallerByteForByte() throws Exception {
        String url = Constants.DOMAIN + "/img/banner0.png";
        // The expected bytes are read straight from the server through URL.openStream.
        byte[] image = StubServer.readAll(new URL(url).openStream());
        AtomicReference<byte[]> received = new AtomicReference<>();
        NetUtils.getAsyc(activity, url, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    received.set(response.body().bytes());
                } catch (IOException e) {
                    // Any failure stores an empty array, so the await ends and the comparison
                    // fails instead of waiting thirty seconds.
                    received.set(new byte[0]);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                received.set(new byte[0]);
            }
        }, false);
        await(() -> received.get() != null);
        // The body passed to onResponse must match the image byte for byte.
        assertArrayEquals(image, received.get());
    }
}
