/*
 * Exposes a native library's JNI entry points as static methods. Each wrapper turns any Throwable
 * from native code into a fixed fallback (false, 0, 1.0f, "en", "", null, "[]" or an error JSON
 * string), and many also log it through ErrorLogger. The static loaded flag is set by init,
 * retryInit or verifyLicenseEx, and many game-query methods read it: until it is true they return
 * their fallback without touching native code. loadMetadata keeps its own one-shot flag.
 * setContext stores one application context that showToast needs. loadConfig first tries
 * readConfigFile's candidate files and falls back to a native load by directory.
 */
package com.beldavio.hsmod.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldavio.hsmod.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class NativeBridge {
    /**
     * Log tag, also passed to every ErrorLogger.logError call so failures share one tag.
     */
    private static final String TAG = "HsMod/Native";
    /**
     * Volatile so that a context stored on one thread is visible to showToast callers on other
     * threads; holds only the first application context given.
     */
    private static volatile Context appContext;
    /**
     * Gate for most query and config wrappers; becomes true only through nativeInit returning true
     * or verifyLicenseEx loading the library.
     */
    private static boolean loaded = false;

    /**
     * Reports the last recorded outcome rather than probing native code, so it stays false until
     * one of the setters of loaded succeeds.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Always overwrites loaded with the native result, so a failing second call turns a previously
     * true flag back to false.
     */
    public static void init() {
        try {
            loaded = nativeInit();
            if (loaded) {
                Log.i(TAG, "Native bridge initialized successfully");
            } else {
                Log.i(TAG, "Native bridge init completed with errors");
            }
        } catch (Throwable e) {
            // Calling a native method before its library is loaded throws UnsatisfiedLinkError, an
            // Error rather than an Exception, which is why Throwable is caught here and
            // throughout.
            ErrorLogger.logError(e, new StringBuilder("Native bridge init failed: "), TAG);
            loaded = false;
        }
    }

    /**
     * Unlike init, returns at once when already loaded and swallows failures without logging, so
     * repeated polling stays quiet; the return value is the flag after the attempt.
     */
    public static boolean retryInit() {
        if (loaded) {
            return true;
        }
        try {
            loaded = nativeInit();
            if (loaded) {
                Log.i(TAG, "Native bridge retry init succeeded");
            }
        } catch (Throwable e) {
        }
        return loaded;
    }

    /**
     * Failures are only logged; the caller gets no signal that the tweaks were not applied.
     */
    public static void applyTweaks() {
        try {
            nativeApplyTweaks();
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("applyTweaks failed: "), TAG);
        }
    }

    public static void initHookFramework() {
        try {
            nativeInitHookFramework();
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("initHookFramework failed: "), TAG);
        }
    }

    /**
     * Returns false both when native reports failure and when it throws, with nothing logged for
     * the throw.
     */
    public static boolean initCosmeticsFramework() {
        try {
            return nativeInitCosmeticsFramework();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Has no loaded check and no catch, so any Throwable, including UnsatisfiedLinkError, reaches
     * the caller.
     */
    public static boolean initSpeedHook() {
        return nativeInitSpeedHook();
    }

    /**
     * Like initSpeedHook, unguarded: exceptions from native code propagate.
     */
    public static boolean setRealSpeed(float speed) {
        return nativeSetRealSpeed(speed);
    }

    /**
     * Returns false both before loading and on any exception, so false alone does not tell the
     * caller which happened.
     */
    public static boolean setFrameRate(int fps) {
        if (!loaded) return false;
        try { return nativeSetFrameRate(fps); } catch (Throwable e) { return false; }
    }

    public static boolean setGameSpeed(float speed) {
        if (!loaded) return false;
        try { return nativeSetGameSpeed(speed); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setGameSpeed failed: "), TAG); return false; }
    }

    public static boolean isReady() {
        if (!loaded) return false;
        try { return nativeIsReady(); } catch (Throwable e) { return false; }
    }

    public static boolean isInGame() {
        if (!loaded) return false;
        try { return nativeIsInGame(); } catch (Throwable e) { return false; }
    }

    public static boolean isInSelectionPhase() {
        if (!loaded) return false;
        try { return nativeIsInSelectionPhase(); } catch (Throwable e) { return false; }
    }

    /**
     * The two error payloads let a JSON-parsing caller tell "not_loaded" apart from "exception";
     * successful output is whatever native code returns.
     */
    public static String dumpDeck() {
        if (!loaded) return "{\"error\":\"not_loaded\"}";
        try { return nativeDumpDeck(); } catch (Throwable e) { return "{\"error\":\"exception\"}"; }
    }

    /**
     * "[]" is returned for not-loaded, for exceptions and possibly for a genuinely empty class, so
     * callers cannot tell these apart.
     */
    public static String enumerateFields(String className) {
        if (!loaded) return "[]";
        try { return nativeEnumerateFields(className); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("enumerateFields failed: "), TAG); return "[]"; }
    }

    /**
     * While the bridge is not loaded this reports no rollback (false).
     */
    public static boolean detectClockRollback() {
        if (!loaded) return false;
        try { return nativeConfigDetectClockRollback(); } catch (Throwable e) { return false; }
    }

    public static String getGameState() {
        if (!loaded) return "{\"error\":\"not_loaded\"}";
        try { return nativeGetGameState(); } catch (Throwable e) { return "{\"error\":\"exception\"}"; }
    }

    public static String enumerateMethods(String className) {
        if (!loaded) return "[]";
        try { return nativeEnumerateMethods(className); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("enumerateMethods failed: "), TAG); return "[]"; }
    }

    /**
     * The cosmetic setters below skip the loaded check and rely only on the catch; each passes its
     * arguments positionally to the native method.
     */
    public static void setPremiumMode(int mode) {
        try { nativeSetPremiumMode(mode); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setPremiumMode failed: "), TAG); }
    }

    public static void setCardSkinMode(int mode) {
        try { nativeSetCardSkinMode(mode); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setCardSkinMode failed: "), TAG); }
    }

    public static void setCardSkinOverride(String cardId, int skinId) {
        try { nativeSetCardSkinOverride(cardId, skinId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setCardSkinOverride failed: "), TAG); }
    }

    public static void setCardBackOverride(int slot, int cardBackId) {
        try { nativeSetCardBackOverride(slot, cardBackId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setCardBackOverride failed: "), TAG); }
    }

    public static void setEmoteOverride(int slot, int emoteId) {
        try { nativeSetEmoteOverride(slot, emoteId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setEmoteOverride failed: "), TAG); }
    }

    public static void setHeroSkinOverride(int slot, int skinId) {
        try { nativeSetHeroSkinOverride(slot, skinId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setHeroSkinOverride failed: "), TAG); }
    }

    public static void setPetOverride(int slot, int petId) {
        try { nativeSetPetOverride(slot, petId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setPetOverride failed: "), TAG); }
    }

    public static void setBoardOverride(int slot, int boardId) {
        try { nativeSetBoardOverride(slot, boardId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setBoardOverride failed: "), TAG); }
    }

    public static void setNoEmoteCooldown(boolean enabled) {
        try { nativeSetNoEmoteCooldown(enabled); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setNoEmoteCooldown failed: "), TAG); }
    }

    /**
     * 0f is the fallback for both not-loaded and exceptions.
     */
    public static float verifyLicense(String jsonPayload) {
        if (!loaded) return 0f;
        try { return nativeVerifyLicense(jsonPayload); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("verifyLicense failed: "), TAG); return 0f; }
    }

    /**
     * Returns null on failure, so callers must null-check before using the id.
     */
    public static String getDeviceId(Context context) {
        try { return nativeDeviceIdGet(context); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("getDeviceId failed: "), TAG); return null; }
    }

    public static boolean initDeviceId(Context context) {
        try { return nativeDeviceIdInit(context); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("initDeviceId failed: "), TAG); return false; }
    }

    public static boolean verifyDeviceId(Context context, String licenseDeviceId) {
        try { return nativeDeviceIdVerify(context, licenseDeviceId); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("verifyDeviceId failed: "), TAG); return false; }
    }

    public static boolean regenerateDeviceId(Context context) {
        try { return nativeDeviceIdRegenerate(context); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("regenerateDeviceId failed: "), TAG); return false; }
    }

    /**
     * If loadLibrary succeeds, loaded becomes true without nativeInit having run, so later gated
     * wrappers will call into native code. If loadLibrary throws, loaded stays false and the
     * result is "0:invalid".
     */
    public static String verifyLicenseEx(String jsonPayload) {
        try {
            // Loads the native library on demand if the bridge was not initialized yet
            if (!loaded) { System.loadLibrary("hsmod-native"); loaded = true; }
            return nativeVerifyLicenseEx(jsonPayload);
        } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("verifyLicenseEx failed: "), TAG); return "0:invalid"; }
    }

    /**
     * The config getters below return defaults on exceptions without logging: false, "", 0, 1.0f
     * speed, "en" language or null user id.
     */
    public static boolean isLicensed() {
        try { return nativeConfigIsLicensed(); } catch (Throwable e) { return false; }
    }

    public static String getExpiry() {
        try { return nativeConfigGetExpiry(); } catch (Throwable e) { return ""; }
    }

    public static boolean importLicense(String licenseText) {
        // Passes null as the native basePath argument, so the import gets no directory from this
        // side.
        try { return nativeConfigImportLicense(licenseText, null); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("importLicense failed: "), TAG); return false; }
    }

    public static String getRejectReason() {
        try { return nativeConfigGetRejectReason(); } catch (Throwable e) { return ""; }
    }

    public static int getConfigPremiumMode() {
        try { return nativeConfigGetPremiumMode(); } catch (Throwable e) { return 0; }
    }

    public static float getConfigSpeed() {
        try { return nativeConfigGetSpeed(); } catch (Throwable e) { return 1.0f; }
    }

    public static String getConfigLanguage() {
        try { return nativeConfigGetLanguage(); } catch (Throwable e) { return "en"; }
    }

    public static String getCertificateText() {
        try { return nativeConfigGetCertificate(); } catch (Throwable e) { return ""; }
    }

    public static String getCertUserId() {
        try { return nativeConfigGetCertUserId(); } catch (Throwable e) { return null; }
    }

    public static boolean setConfigSpeed(float speed) {
        try { return nativeConfigSetSpeed(speed); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("setConfigSpeed failed: "), TAG); return false; }
    }

    /**
     * Exceptions yield false silently; only a true result means native code reported success.
     */
    public static boolean setConfigPremiumModeAndSave(int mode) {
        try { return nativeConfigSetPremiumModeAndSave(mode); } catch (Throwable e) { return false; }
    }

    public static boolean setConfigLanguage(String lang) {
        try { return nativeConfigSetLanguage(lang); } catch (Throwable e) { return false; }
    }

    public static boolean loadConfigWithJson(String jsonPayload) {
        try { return nativeConfigLoadWithJson(jsonPayload); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("loadConfigWithJson failed: "), TAG); return false; }
    }

    /**
     * Unlike loadConfigWithJson, this one is gated by loaded and returns false before
     * initialization.
     */
    public static boolean verifyAndApplyConfig(String jsonPayload) {
        if (!loaded) return false;
        try { return nativeConfigVerifyAndApply(jsonPayload); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("verifyAndApplyConfig failed: "), TAG); return false; }
    }

    public static boolean saveConfig() {
        if (!loaded) return false;
        try { return nativeConfigSave(); } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("saveConfig failed: "), TAG); return false; }
    }

    /**
     * Not gated by loaded. Example: if "/data/local/tmp/hsmod_config.json" is readable, its text
     * goes to nativeConfigLoadWithJson and gameDataDir never reaches native code. If gameDataDir
     * is a directory, File reports it as existing and readable, but opening it as a stream throws.
     * readConfigFile then logs that and returns null, so nativeConfigLoad receives the directory.
     */
    public static boolean loadConfig(String gameDataDir) {
        try {
            // Prefer a readable config file's contents; otherwise let native code load from the directory
            String jsonPayload = readConfigFile(gameDataDir);
            if (jsonPayload != null) {
                return nativeConfigLoadWithJson(jsonPayload);
            }
            return nativeConfigLoad(gameDataDir);
        } catch (Throwable e) { ErrorLogger.logError(e, new StringBuilder("loadConfig failed: "), TAG); return false; }
    }

    /**
     * JNI declarations. The parameter names are those the native side is declared with and can
     * differ from the public wrappers' names.
     */
    private static native boolean nativeInit();

    private static native void nativeApplyTweaks();

    private static native void nativeInitHookFramework();

    private static native boolean nativeInitCosmeticsFramework();

    private static native boolean nativeInitSpeedHook();

    private static native boolean nativeSetRealSpeed(float speed);

    private static native boolean nativeSetFrameRate(int fps);

    private static native boolean nativeSetGameSpeed(float speed);

    private static native boolean nativeIsReady();

    private static native boolean nativeIsInGame();

    private static native boolean nativeIsInSelectionPhase();

    private static native String nativeDumpDeck();

    private static native String nativeEnumerateFields(String className);

    private static native boolean nativeConfigDetectClockRollback();

    private static native String nativeGetGameState();

    private static native String nativeEnumerateMethods(String className);

    private static native void nativeSetPremiumMode(int premium);

    private static native void nativeSetCardSkinMode(int mode);

    private static native void nativeSetCardSkinOverride(String cardId, int skinIndex);

    private static native void nativeSetCardBackOverride(int playerIndex, int cardBackIndex);

    private static native void nativeSetEmoteOverride(int emoteId, int action);

    private static native void nativeSetHeroSkinOverride(int cardSkinIndex, int premium);

    private static native void nativeSetPetOverride(int classIndex, int petIndex);

    private static native void nativeSetBoardOverride(int playerIndex, int boardIndex);

    private static native void nativeSetNoEmoteCooldown(boolean enabled);

    private static native float nativeVerifyLicense(String jsonPayload);

    private static native String nativeDeviceIdGet(Context context);

    private static native boolean nativeDeviceIdInit(Context context);

    private static native boolean nativeDeviceIdVerify(Context context, String licenseDeviceId);

    private static native boolean nativeDeviceIdRegenerate(Context context);

    private static native String nativeVerifyLicenseEx(String jsonPayload);

    private static native boolean nativeConfigIsLicensed();

    private static native int nativeConfigGetPremiumMode();

    private static native float nativeConfigGetSpeed();

    private static native String nativeConfigGetLanguage();

    private static native String nativeConfigGetCertificate();

    private static native String nativeConfigGetCertUserId();

    private static native boolean nativeConfigSetSpeed(float speed);

    private static native boolean nativeConfigSetPremiumModeAndSave(int mode);

    private static native boolean nativeConfigSetLanguage(String lang);

    private static native String nativeConfigGetExpiry();

    private static native boolean nativeConfigImportLicense(String jsonPayload, String basePath);

    private static native String nativeConfigGetRejectReason();

    private static native boolean nativeConfigLoadWithJson(String jsonPayload);

    private static native boolean nativeConfigVerifyAndApply(String jsonPayload);

    private static native boolean nativeConfigSave();

    private static native boolean nativeConfigLoad(String gameDataDir);

    /**
     * Separate one-shot flag for metadata, independent of loaded.
     */
    private static boolean metadataLoaded = false;

    public static boolean isMetadataLoaded() {
        return metadataLoaded;
    }

    /**
     * A true result makes later calls return immediately; a false result or an exception leaves
     * the flag false, so the next call tries again.
     */
    public static void loadMetadata(Context context) {
        if (metadataLoaded) return;
        try {
            metadataLoaded = nativeLoadMetadata(context);
            if (metadataLoaded) {
                Log.i(TAG, "Metadata loaded successfully");
            } else {
                Log.i(TAG, "Metadata load failed");
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder("loadMetadata failed: "), TAG);
            metadataLoaded = false;
        }
    }

    private static native boolean nativeLoadMetadata(Context context);

    /**
     * Only the first non-null context is kept, converted to its application context so no Activity
     * is retained; later calls are ignored.
     */
    public static void setContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * A silent no-op until setContext has run.
     */
    public static void showToast(String message) {
        if (appContext == null) {
            return;
        }
        // Posting to the main looper lets callers on background threads show a toast, since Toast
        // needs a Looper thread.
        new Handler(Looper.getMainLooper()).post(() -> showToastMessage(message));
    }

    private static void showToastMessage(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the full text of the first candidate that exists and is readable, or null. Each line
     * is re-terminated with "\n", so CRLF input becomes LF and a trailing newline is always
     * present. InputStreamReader uses the platform default charset, which is UTF-8 on Android.
     */
    private static String readConfigFile(String gameDataDir) {
        Log.d(TAG, "readConfigFile: gameDataDir=" + gameDataDir);
        // Candidate locations, tried in order; the first readable one wins
        String[] paths = {
            "/data/local/tmp/hsmod_config.json",
            "/sdcard/.hsmod/config.json",
            gameDataDir,
        };

        for (String path : paths) {
            // gameDataDir may be null, and null entries are skipped rather than passed to File.
            if (path == null) continue;
            try {
                File file = new File(path);
                if (file.exists() && file.canRead()) {
                    FileInputStream fis = new FileInputStream(file);
                    // Lines are read through a BufferedReader so the whole file is gathered one
                    // line at a time.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    // Closing the reader also closes the underlying FileInputStream.
                    reader.close();
                    Log.d(TAG, "readConfigFile: read from " + path + ", length=" + sb.length());
                    return sb.toString();
                } else {
                    Log.d(TAG, "readConfigFile: skipping " + path + " (exists=" + file.exists() + " canRead=" + file.canRead() + ")");
                }
            } catch (Exception e) {
                // Any read failure for one path is logged at debug level, and the loop moves on to
                // the next candidate.
                Log.d(TAG, "readConfigFile: failed to read " + path + ": " + e.getMessage());
            }
        }

        // Null tells loadConfig to fall back to nativeConfigLoad with the directory.
        Log.d(TAG, "readConfigFile: no accessible config file found");
        return null;
    }
}
