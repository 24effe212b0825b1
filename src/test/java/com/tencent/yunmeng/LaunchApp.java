package com.tencent.yunmeng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caldaza.TestSupport;
import com.caldaza.component.GameConfigManager;
import com.caldaza.stub.StubServer;
import com.wm.shh.zx.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The start: `mvn test -Dtest=LaunchApp` runs the app against the stub server, printing its log. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        TestSupport.startStub();
        // the device's part: a phone names its active network, Robolectric's default one has no type name
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TestSupport.await(() -> GameConfigManager.getInstance().getGameConfig() != null);
        System.out.println("engine asks getGameVersion: " + PlatformHelper.jniCall("getGameVersion", ""));
        System.out.println("engine asks LoginWithPwrdSdk: " + PlatformHelper.jniCall("LoginWithPwrdSdk", ""));
        TestSupport.await(() -> !StubServer.received("ads/first_launch").isEmpty());
        System.out.println("stub server received ads first launch: " + StubServer.received("ads/first_launch"));
    }
}
