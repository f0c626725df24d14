package com.sysafen.sdk.showAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.reporting.SettingsStore;
import com.sysafen.sdk.FGLReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's part for the tests and the example: its activity, with the manifest meta-data
 * and version a game has, and a clean start of the library's static state.
 */
public final class GameHost {

    /** The game's manifest meta-data: the ad ids, the analytics secret and server. */
    public static Bundle metaData(String analyticsUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("fgl.opera.partnerId", "partner-1");
        bundle.putInt("fgl.opera.interSiteId", 101);
        bundle.putInt("fgl.opera.rewardedSiteId", 102);
        bundle.putInt("fgl.opera.bannerSiteId", 103);
        if (analyticsUrl != null) {
            bundle.putString("fgl.opera.analyticsSecret", "00a1b2c3d4e5f60718293a4b5c6d7e8f");
            bundle.putString("ogn.baseUrl", analyticsUrl);
        }
        return bundle;
    }

    /** Resets the library, gives the app the meta-data and version 1.0, and starts its activity. */
    public static ActivityController<Activity> startGame(Bundle metaData) throws Exception {
        resetLibrary();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        info.applicationInfo.metaData = metaData;
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Robolectric keeps static state between tests: start each with none. */
    static void resetLibrary() throws Exception {
        for (Field field : AdOpera.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                if (field.get(null) instanceof Timer) {
                    ((Timer) field.get(null)).cancel();
                }
                boolean flag = field.getType() == Boolean.class || field.getType() == boolean.class;
                field.set(null, flag ? Boolean.FALSE : null);
            }
        }
        AdShowBase.adActivity = null;
        FGLReceiver.setListener(null);
        for (Class<?> type : new Class<?>[] { OGN.class, SettingsStore.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        OGN.tokenRefreshing = false;
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
