/*
 * Runs ModLoader.start under Robolectric, with the shadow native bridge standing in for the
 * library. It checks that startup reads the game config and applies its skin mode, that the
 * one-second tick undoes a raised speed while unlicensed, and that the feature-toggle broadcast
 * reaches GameConfig.
 */
package com.beldavio.hsmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldavio.hsmod.bridge.NativeBridge;
import com.beldavio.hsmod.tweaks.GameConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModLoaderTest {
    @Before
    public void setUp() throws Exception {
        ModState.reset();
    }

    @Test
    public void startLoadsConfigAppliesSkinRegistersReceiverAndTicks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file must exist before start(), because GameConfig.init reads it there.
        ModState.writeGameConfig(app, "{\"speed\":3.0,\"premiumMode\":1}");

        ModLoader.start(app);

        assertTrue(NativeBridge.isLoaded());
        assertEquals(1, ModState.gameState().getInt("premiumMode"));
        assertEquals(3.0f, GameConfig.getInstance().speed, 0f);

        NativeBridge.setRealSpeed(3.0f); // the game runs fast
        // Idling three virtual seconds lets the one-second tick run, and with no licence it brings
        // both the config speed and the game's time scale back to 1.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1.0f, GameConfig.getInstance().speed, 0f);
        assertEquals(1.0, ModState.gameState().getDouble("timeScale"), 0);

        app.sendBroadcast(new Intent("com.beldavio.hsmod.FEATURE_TOGGLE")
                .putExtra("feature", "useRealSpeedHook").putExtra("value", false));
        // The broadcast is only delivered when the main looper idles, so the assertion would see
        // the old value without this.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameConfig.getInstance().useRealSpeedHook);
    }
}
