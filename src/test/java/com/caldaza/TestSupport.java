package com.caldaza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.component.GameConfigManager;
import com.caldaza.stub.StubServer;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the stub server for a test and waits on work that ends on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startStub() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's part: an active Wi-Fi network named "WIFI", as on a phone (Robolectric's has no type name). */
    public static void connectWifi(Context context) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** Sets a static field: Robolectric keeps statics between tests, a new process would not. */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A new process for the SDK: no singletons or broadcast registrations left from the test before. */
    public static void resetSdk() throws Exception {
        setStatic(CaldaZaSDK.class, "INSTANCE", null);
        setStatic(CaldaZaSDK.class, "isShowingHello", false);
        setStatic(GameConfigManager.class, "INSTANCE", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
