/*
 * Starts the mod and keeps it running. start() hands the context to NativeBridge and initialises
 * it, loads GameConfig, registers its receiver, and sets up the hooks at once if the bridge
 * loaded. It then posts a one-second tick on the main looper. The tick retries the bridge and
 * calls GameConfig.applyPeriodic. setUpHooks starts the hook, speed and cosmetics frameworks
 * before loading metadata, tweaks and the stored skin mode.
 */
package com.beldavio.hsmod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldavio.hsmod.bridge.NativeBridge;
import com.beldavio.hsmod.tweaks.GameConfig;

// The start: the game calls start() once when it starts.
public final class ModLoader {
    private static final String TAG = "HsMod/Loader";
    private static final long TICK_MS = 1000;

    private ModLoader() {}

    public static void start(Context context) {
        NativeBridge.setContext(context);
        NativeBridge.init();
        GameConfig.init(context);
        GameConfig.getInstance().registerReceiver(context);
        if (NativeBridge.isLoaded()) {
            setUpHooks(context);
        }
        // The handler is bound to the main looper, so every tick and applyPeriodic run on the main
        // thread whichever thread calls start().
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Retries the bridge until it loads, then sets up the hooks once
                if (!NativeBridge.isLoaded() && NativeBridge.retryInit()) {
                    setUpHooks(context);
                }
                GameConfig.getInstance().applyPeriodic();
                // Re-posting the same Runnable makes the tick repeat every TICK_MS (1000 ms) for
                // the life of the process, since nothing removes it.
                handler.postDelayed(this, TICK_MS);
            }
        });
        Log.i(TAG, "Started, bridge loaded=" + NativeBridge.isLoaded());
    }

    private static void setUpHooks(Context context) {
        NativeBridge.initHookFramework();
        NativeBridge.initSpeedHook();
        NativeBridge.initCosmeticsFramework();
        NativeBridge.loadMetadata(context);
        NativeBridge.applyTweaks();
        // The running game is given the premium mode that the library's config store holds, not a
        // value passed in.
        NativeBridge.setPremiumMode(NativeBridge.getConfigPremiumMode());
    }
}
