/*
 * Launches the app once under Robolectric against the stub server and prints what happens, with no
 * assertions. After Wi-Fi is connected and the launcher started, it waits for the game config,
 * prints the answers to two engine calls, then waits for the ads first-launch post to reach the
 * stub server and prints its fields.
 */
package com.tencent.yunmeng;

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

/** The start: `mvn test -Dtest=LaunchApp` runs the app against the stub server, printing its log. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // Routes Robolectric's log output to standard out, so the app's Log lines appear in the
        // run.
        ShadowLog.stream = System.out;
        TestSupport.startStub();
        TestSupport.connectWifi(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TestSupport.await(() -> GameConfigManager.getInstance().getGameConfig() != null);
        System.out.println("engine asks getGameVersion: " + PlatformHelper.jniCall("getGameVersion", ""));
        System.out.println("engine asks LoginWithPwrdSdk: " + PlatformHelper.jniCall("LoginWithPwrdSdk", ""));
        TestSupport.await(() -> !StubServer.received("ads/first_launch").isEmpty());
        System.out.println("stub server received ads first launch: " + StubServer.received("ads/first_launch"));
    }
}
