/*
 * Runs one scripted session under Robolectric: it seeds the game config when the config property
 * names a file, starts the mod, plays a three-card match with two-second looper idles around the
 * selection phase's end, and then prints the state, deck, config and settings text.
 */
package com.beldavio.hsmod.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.hsmod.ModLoader;
import com.beldavio.hsmod.ModState;
import com.beldavio.hsmod.bridge.NativeBridge;
import com.beldavio.hsmod.tweaks.GameConfig;
import com.beldavio.hsmod.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Stand-in for the game that loads the mod: starts it, plays a match on the native stand-in and
 * opens the settings screen, printing what it sees. Run alone:
 * {@code mvn -q test -Dtest=GameHost [-Dconfig=path/to/config.json]}.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String config = System.getProperty("config");
        if (config != null) {
            ModState.writeGameConfig(app, new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8));
        }

        ModLoader.start(app);
        ShadowNativeBridge.enterMatch("card-1", "card-2", "card-3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowNativeBridge.endSelectionPhase();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("game state: " + NativeBridge.getGameState());
        System.out.println("deck: " + NativeBridge.dumpDeck());
        System.out.println("speed: " + GameConfig.getInstance().speed + ", licensed: " + GameConfig.getInstance().licensed);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        ViewGroup screen = settings.findViewById(android.R.id.content);
        System.out.println("settings: " + ((TextView) ((ViewGroup) screen.getChildAt(0)).getChildAt(0)).getText());
    }
}
