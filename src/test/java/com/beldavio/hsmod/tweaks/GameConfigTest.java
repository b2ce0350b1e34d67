/*
 * Tests GameConfig against the shadow bridge. Covered are loading the game's config file, falling
 * back to the defaults on malformed JSON, the speed reset that applyPeriodic performs while
 * unlicensed, and the feature-toggle broadcast receiver. Each test writes its config file before
 * GameConfig.init, which reads it.
 */
package com.beldavio.hsmod.tweaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldavio.hsmod.ModState;
import com.beldavio.hsmod.bridge.NativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ModState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initLoadsSpeedLanguageAndSkinModeFromTheGameConfigFile() throws Exception {
        // Speed is checked on GameConfig itself, while language and skin mode are checked in the
        // bridge's config store.
        ModState.writeGameConfig(app, "{\"speed\":3.0,\"language\":\"de\",\"premiumMode\":2}");
        GameConfig.init(app);
        assertEquals(3.0f, GameConfig.getInstance().speed, 0f);
        assertEquals("de", NativeBridge.getConfigLanguage());
        assertEquals(2, NativeBridge.getConfigPremiumMode());
        assertFalse(GameConfig.getInstance().licensed);
    }

    @Test
    public void malformedConfigLeavesTheDefaults() throws Exception {
        // Truncated JSON leaves the defaults of speed 1.0 and language "en".
        ModState.writeGameConfig(app, "{\"speed\":3.0,");
        GameConfig.init(app);
        assertEquals(1.0f, GameConfig.getInstance().speed, 0f);
        assertEquals("en", NativeBridge.getConfigLanguage());
    }

    @Test
    public void applyPeriodicResetsSpeedWhileUnlicensedAtMostEvery30Seconds() throws Exception {
        ModState.writeGameConfig(app, "{\"speed\":3.0}");
        GameConfig.init(app);
        GameConfig config = GameConfig.getInstance();
        // With the bridge not loaded, applyPeriodic does no licence re-check, so the 3.0 speed
        // survives.
        config.applyPeriodic(); // bridge not loaded: no re-check
        assertEquals(3.0f, config.speed, 0f);

        NativeBridge.init();
        NativeBridge.setRealSpeed(3.0f);
        // With the bridge loaded and no licence, the first call resets both the config speed and
        // the game's time scale to 1.0.
        config.applyPeriodic();
        assertEquals(1.0f, config.speed, 0f);
        assertEquals(1.0, ModState.gameState().getDouble("timeScale"), 0);

        NativeBridge.setRealSpeed(3.0f);
        // A second call straight away falls inside the 30-second interval, so the 3.0 time scale
        // set just before it stays.
        config.applyPeriodic(); // within 30 s: no reload, no reset
        assertEquals(3.0, ModState.gameState().getDouble("timeScale"), 0);
    }

    @Test
    public void toggleBroadcastTurnsTheHookOffAndSpeedIsRefusedUnlicensed() throws Exception {
        GameConfig.init(app);
        GameConfig config = GameConfig.getInstance();
        // The receiver must be registered before the broadcasts, or they reach nothing.
        config.registerReceiver(app);

        app.sendBroadcast(new Intent("com.beldavio.hsmod.FEATURE_TOGGLE")
                .putExtra("feature", "useRealSpeedHook").putExtra("value", false));
        app.sendBroadcast(new Intent("com.beldavio.hsmod.FEATURE_TOGGLE")
                .putExtra("feature", "speed").putExtra("value", 4.0f));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(config.useRealSpeedHook);
        // The speed toggle of 4.0 is refused while unlicensed, so both GameConfig and the bridge
        // keep 1.0.
        assertEquals(1.0f, config.speed, 0f);
        assertEquals(1.0f, NativeBridge.getConfigSpeed(), 0f);
    }
}
