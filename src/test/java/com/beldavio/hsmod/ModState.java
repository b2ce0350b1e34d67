package com.beldavio.hsmod;

import android.content.Context;

import com.beldavio.hsmod.bridge.NativeBridge;
import com.beldavio.hsmod.stubs.ShadowNativeBridge;
import com.beldavio.hsmod.tweaks.GameConfig;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Test helpers: the mod's statics outlive a test, so each test starts them afresh.
public final class ModState {
    private ModState() {}

    public static void reset() throws Exception {
        ShadowNativeBridge.reset(); // Robolectric calls only its own shadows' resetters
        set(GameConfig.class, "instance", null);
        set(NativeBridge.class, "loaded", false);
        set(NativeBridge.class, "metadataLoaded", false);
        set(NativeBridge.class, "appContext", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Writes the game's config file, where GameConfig.init looks for it. */
    public static File writeGameConfig(Context context, String json) throws Exception {
        File file = new File(new File(context.getExternalFilesDir(null), "HsMod"), "config.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static JSONObject gameState() throws Exception {
        return new JSONObject(NativeBridge.getGameState());
    }
}
