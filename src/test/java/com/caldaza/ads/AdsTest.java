package com.caldaza.ads;

import static com.caldaza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.caldaza.TestSupport;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.dialogs.VideoDialog;
import com.caldaza.ads.views.MobImageView;
import com.caldaza.stub.AdServerStub;
import com.caldaza.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        connectivity().setActiveNetworkInfo(wifi);
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
    }

    private void noNetwork() {
        connectivity().setActiveNetworkInfo(null);
    }

    private Ads load(String type) {
        AdServerStub.adType = type;
        Ads ads = new Ads(activity, listener);
        ads.loadAd();
        await(() -> events.contains("loaded") || events.stream().anyMatch(e -> e.startsWith("error")));
        assertEquals("[loaded]", events.toString());
        return ads;
    }

    @Test
    public void popupAdLoadsAllImagesThenShowsClicksAndCloses() {
        AdServerStub.imageCount = 3;
        Ads ads = load("POPUP");
        ads.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof Type_1_3_Dialog);
        ViewPager pager = dialog.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // every page shows the bytes that arrived for its image
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            MobImageView image = pager.findViewWithTag("banner-view-" + i).findViewById(R.id.image_type_1_to_4);
            assertNotNull(image.getDrawable());
        }
        dialog.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, opened, closed]", events.toString());

        ads.show();
        dialog = ShadowDialog.getLatestDialog();
        MobImageView banner = dialog.findViewById(R.id.view_pager).findViewWithTag("banner-view-0").findViewById(R.id.image_type_1_to_4);
        banner.onSingleTapUp(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, opened, closed, opened, banner 1, closed]", events.toString());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/offer0"));
    }

    @Test
    public void popupShowWithoutModelOrNetworkFails() {
        Ads ads = new Ads(activity, listener);
        ads.show();
        noNetwork();
        ads.show();
        assertEquals("[error 101, error 100]", events.toString());
    }
}
