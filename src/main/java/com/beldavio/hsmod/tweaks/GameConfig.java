/*
 * Keeps the mod's speed and license settings in a process-wide singleton whose real store is
 * native code. The Java fields are a cache that syncFromNative refills after every native load or
 * save. The instance is built by init (a config path from the context, plus a device id) or by
 * getInstance (a fixed path and the native default load). Whichever of the two runs first wins, so
 * init must come first for its path to be used. Each applyPeriodic call re-verifies the license
 * while unlicensed and pushes the cached speed to native only during a game, outside the selection
 * phase.
 */
package com.beldavio.hsmod.tweaks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.beldavio.hsmod.bridge.NativeBridge;

import java.io.File;

/**
 * Thin Java wrapper — delegates config I/O and license management to
 * NativeBridge.
 *
 * Java retains only:
 *   - Context reference for config file path resolution
 *   - BroadcastReceiver for real-time updates (useRealSpeedHook, speed)
 *   - applyPeriodic() which delegates to native setGameSpeed/setRealSpeed
 */
public class GameConfig {
    private static final String TAG = "HsMod/Config";
    /**
     * Action the receiver filters on; a sender supplies a "feature" extra naming the setting and a
     * "value" extra holding it.
     */
    private static final String CONFIG_ACTION = "com.beldavio.hsmod.FEATURE_TOGGLE";

    // ── Volatile fields (also written by the BroadcastReceiver) ──
    public volatile float speed = 2.0f;
    /**
     * When true, applyPeriodic drives setRealSpeed, otherwise setGameSpeed; the receiver can flip
     * it at runtime.
     */
    public volatile boolean useRealSpeedHook = true;

    // ── Cached native config state ──
    public volatile boolean licensed = false;
    public volatile String expiresAt = "";

    /**
     * False until the first applyPeriodic call, which only sets it and applies no speed, so speed
     * reaches native from the second call on.
     */
    private volatile boolean configApplied = false;
    /**
     * Starts at 0, so the first unlicensed applyPeriodic call re-verifies at once; later checks
     * run at most once per 30000 ms.
     */
    private long lastLicenseVerifyTime = 0;

    // ── Singleton ──
    private static volatile GameConfig instance;
    public static GameConfig getInstance() {
        if (instance == null) {
            synchronized (GameConfig.class) {
                if (instance == null) {
                    instance = new GameConfig();
                    instance.configFile = "/sdcard/Android/data/com.blizzard.wtcg.hearthstone/files/HsMod/config.json";
                    // Loads through native's own default path, not configFile, then copies the
                    // values into the fields.
                    NativeBridge.loadConfig(null); // 使用native默认路径
                    instance.syncFromNative();
                }
            }
        }
        return instance;
    }

    private Context configContext;
    private String configFile;

    private GameConfig() {}

    /**
     * Has an effect only while no instance exists; after getInstance has run, this leaves
     * configContext unset and keeps the fixed path.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            synchronized (GameConfig.class) {
                if (instance == null) {
                    instance = new GameConfig();
                    instance.configContext = ctx;
                    // 传入 ConfigFile 物理绝对路径
                    File extDataDir = ctx.getExternalFilesDir(null);
                    // getExternalFilesDir returns null when shared storage is unavailable, and the
                    // fixed path is used then.
                    if (extDataDir != null) {
                        File hsModDir = new File(extDataDir, "HsMod");
                        if (!hsModDir.exists()) hsModDir.mkdirs();
                        instance.configFile = new File(hsModDir, "config.json").getAbsolutePath();
                    } else {
                        instance.configFile = "/sdcard/Android/data/com.blizzard.wtcg.hearthstone/files/HsMod/config.json";
                    }
                    // 初始化 DeviceId
                    NativeBridge.initDeviceId(ctx);
                    // The device id is set up before this first load of configFile.
                    NativeBridge.loadConfig(instance.configFile);
                    instance.syncFromNative();
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Internal: sync Java fields from native config
    // ═══════════════════════════════════════════════════════════════════

    private void syncFromNative() {
        // Overwrites the Java-side speed and license values with native's, so after a load or save
        // the fields match native state.
        speed = NativeBridge.getConfigSpeed();
        licensed = NativeBridge.isLicensed();
        expiresAt = NativeBridge.getExpiry();
        Log.i(TAG, "syncFromNative: speed=" + speed + " licensed=" + licensed + " expires=" + expiresAt);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Periodic application
    // ═══════════════════════════════════════════════════════════════════

    public void applyPeriodic() {
        // 未授权且native桥已加载时，每30秒重新验证一次授权
        if (!licensed && NativeBridge.isLoaded()) {
            long now = System.currentTimeMillis();
            // Example: last check at 10000 ms and now 35000 ms gives 25000, so it is skipped; at
            // 41000 ms it gives 31000 and verifies.
            if (now - lastLicenseVerifyTime > 30000) {
                lastLicenseVerifyTime = now;
                Log.i(TAG, "Native bridge now available, re-verifying license...");
                load(); // 重新同步native的license状态
                // 若授权已失效且仍有非1.0倍速，重置为1.0
                if (!licensed && speed != 1.0f) {
                    Log.i(TAG, "License invalid after re-verify, resetting speed to 1.0");
                    speed = 1.0f;
                    // The cached speed is already 1.0, so the later branches skip it; real speed
                    // is always reset, game speed only when that hook is the one in use.
                    if (NativeBridge.isLoaded()) {
                        NativeBridge.setRealSpeed(1.0f);
                        if (!useRealSpeedHook) NativeBridge.setGameSpeed(1.0f);
                    }
                }
            }
        }
        // The first call only marks the config applied; normal or unlicensed speed then needs no
        // native call.
        if (!configApplied) {
            configApplied = true;
            Log.i(TAG, "Config applied (first periodic call): speed=" + speed + " licensed=" + licensed);
        } else if (speed == 1.0f || !licensed) {
            // 正常速度或未授权，无需重复调用
        } else {
            // 不在游戏中→重置倍速，避免非游戏场景生效
            if (!NativeBridge.isInGame()) {
                // With useRealSpeedHook off, the game speed that the in-game branch set is reset.
                if (useRealSpeedHook) NativeBridge.setRealSpeed(1.0f); else NativeBridge.setGameSpeed(1.0f);
                Log.d(TAG, "applyPeriodic: not in game, speed reset to 1.0");
            }
            // 选牌/换牌阶段→重置倍速
            else if (NativeBridge.isInSelectionPhase()) {
                if (useRealSpeedHook) NativeBridge.setRealSpeed(1.0f); else NativeBridge.setGameSpeed(1.0f);
                Log.d(TAG, "applyPeriodic: in selection phase, speed reset to 1.0");
            } else {
                // The real-speed hook takes only positive speeds; for example, hook on with speed
                // 4.0 calls setRealSpeed(4.0), and hook off calls setGameSpeed(4.0).
                if (useRealSpeedHook && speed > 0) {
                    NativeBridge.setRealSpeed(speed);
                } else {
                    NativeBridge.setGameSpeed(speed);
                }
                Log.d(TAG, "applyPeriodic: speed=" + speed + " useRealSpeedHook=" + useRealSpeedHook);
            }
        }
    }

    /**
     * Detect system clock rollback — returns true if detected.
     */
    public boolean detectClockRollback() {
        return NativeBridge.detectClockRollback();
    }

    /**
     * Import a license string; reloads the config on success.
     */
    public boolean importLicense(String licenseStr) {
        // On success load() refreshes licensed and expiresAt, and after that setSpeed accepts
        // values.
        boolean ok = NativeBridge.importLicense(licenseStr);
        if (ok) {
            load(); // 重新加载native配置以更新licensed状态
        }
        return ok;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Load: reloads the config file through the native bridge
    // ═══════════════════════════════════════════════════════════════════

    public synchronized void load() {
        Log.i(TAG, "=== Loading config (native) ===");
        // Reads configFile, which is the fixed path when the instance came from getInstance.
        NativeBridge.loadConfig(configFile);
        syncFromNative();
        Log.i(TAG, "=== Config loaded: speed=" + speed + " licensed=" + licensed + " ===");
    }

    // ═══════════════════════════════════════════════════════════════════
    //  BroadcastReceiver — real-time feature toggle
    // ═══════════════════════════════════════════════════════════════════

    public void registerReceiver(Context ctx) {
        if (ctx == null) return;
        try {
            IntentFilter filter = new IntentFilter(CONFIG_ACTION);
            // Registered as not exported, so other apps cannot deliver this action to it.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;
                    String feature = intent.getStringExtra("feature");
                    if (feature == null) return;
                    if (feature.equals("useRealSpeedHook")) {
                        // A missing "value" extra reads as false and turns the real-speed hook
                        // off.
                        useRealSpeedHook = intent.getBooleanExtra("value", false);
                        Log.i(TAG, "useRealSpeedHook set to " + useRealSpeedHook);
                        save();
                    } else if (feature.equals("speed")) {
                        // A missing value reads as 1.0; setSpeed then clamps it, or rejects it
                        // when unlicensed.
                        float val = intent.getFloatExtra("value", 1.0f);
                        if (setSpeed(val)) {
                            Log.i(TAG, "speed set to " + val);
                        }
                    }
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED);
            Log.i(TAG, "Feature toggle receiver registered (not exported)");
        } catch (Exception e) {
            // Any exception is logged and swallowed, leaving the config without live toggles.
            Log.w(TAG, "Failed to register feature toggle receiver: " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Save: saves through the native bridge, then resyncs
    // ═══════════════════════════════════════════════════════════════════

    public synchronized void save() {
        // Native persists its own state, and the resync then rereads speed, licensed and expiresAt
        // from it.
        NativeBridge.saveConfig();
        syncFromNative();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Setters — validate then delegate to native
    // ═══════════════════════════════════════════════════════════════════

    public boolean setSpeed(float newSpeed) {
        if (!licensed) {
            Log.w(TAG, "setSpeed: not licensed");
            return false;
        }
        // Clamps to 0.5..32: for example, 0.1 becomes 0.5 and 40 becomes 32.
        if (newSpeed < 0.5f) newSpeed = 0.5f;
        if (newSpeed > 32.0f) newSpeed = 32.0f;
        boolean ok = NativeBridge.setConfigSpeed(newSpeed);
        // The cached speed changes only when native accepts the value, and save() then rereads it
        // from native.
        if (ok) {
            speed = newSpeed;
            save();
        }
        return ok;
    }
}
