/*
 * All state sits in static fields that reset() restores, and the static block calls it once so
 * that the fields hold values before the first call. The match moves only through enterMatch,
 * endSelectionPhase and leaveMatch, and the shadowed hooks just record what they are given for
 * nativeGetGameState to report as JSON. For example, nativeSetCardBackOverride(1, 7) shows up as
 * overrides {"cardBack":{"1":7}}. Both speed setters write the one timeScale, so whichever is
 * called last wins. The config's premium mode, which nativeConfigSave writes to disk, is kept
 * apart from the premium mode that the game state reports. The clock check moves lastSeen forward
 * only, so a lastSeen loaded from the future reports a rollback on each call until the clock
 * passes it.
 */
package com.beldavio.hsmod.stubs;

import android.content.Context;

import com.beldavio.hsmod.bridge.NativeBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Member;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the mod's native library and the game engine it hooks, which can't be had here.
 * A Robolectric shadow of every native method of NativeBridge, registered for every run in
 * robolectric.properties. It keeps the config store (JSON in {@code <files dir>/config.json}), the
 * device id and the clock check for real, refuses every licence and signed config, and holds a
 * plain game state (match, time scale, cosmetics) that the hooks change and the queries read.
 */
@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    // Config store
    private static float speed;
    private static String language;
    private static int configPremiumMode;
    private static long lastSeen;
    private static String rejectReason;

    // Game state
    private static boolean ready;
    private static boolean hookFrameworkReady;
    private static boolean tweaksApplied;
    private static boolean inGame;
    private static boolean selectionPhase;
    private static List<String> deck;
    private static float timeScale;
    private static int frameRate;
    private static int premiumMode;
    private static int cardSkinMode;
    private static boolean noEmoteCooldown;
    private static Map<String, Map<String, Integer>> overrides;

    static {
        reset();
    }

    @Resetter
    public static void reset() {
        speed = 1.0f;
        language = "en";
        configPremiumMode = 0;
        lastSeen = 0;
        rejectReason = "";
        ready = false;
        hookFrameworkReady = false;
        tweaksApplied = false;
        inGame = false;
        selectionPhase = false;
        deck = new ArrayList<>();
        timeScale = 1.0f;
        frameRate = 0;
        premiumMode = 0;
        cardSkinMode = 0;
        noEmoteCooldown = false;
        overrides = new TreeMap<>();
    }

    // ── The game's own calls: a match starts in its selection phase ──

    public static void enterMatch(String... cardIds) {
        inGame = true;
        selectionPhase = true;
        deck = new ArrayList<>(Arrays.asList(cardIds));
    }

    public static void endSelectionPhase() {
        selectionPhase = false;
    }

    public static void leaveMatch() {
        inGame = false;
        selectionPhase = false;
        deck = new ArrayList<>();
    }

    // ── Game engine ──

    @Implementation
    protected static boolean nativeInit() {
        ready = true;
        return true;
    }

    @Implementation
    protected static void nativeApplyTweaks() {
        tweaksApplied = true;
    }

    @Implementation
    protected static void nativeInitHookFramework() {
        hookFrameworkReady = true;
    }

    @Implementation
    protected static boolean nativeInitCosmeticsFramework() {
        return true;
    }

    @Implementation
    protected static boolean nativeInitSpeedHook() {
        return true;
    }

    @Implementation
    protected static boolean nativeLoadMetadata(Context context) {
        return true;
    }

    @Implementation
    protected static boolean nativeSetRealSpeed(float s) {
        timeScale = s;
        return true;
    }

    @Implementation
    protected static boolean nativeSetGameSpeed(float s) {
        timeScale = s;
        return true;
    }

    @Implementation
    protected static boolean nativeSetFrameRate(int fps) {
        if (fps <= 0) return false;
        frameRate = fps;
        return true;
    }

    @Implementation
    protected static boolean nativeIsReady() {
        return ready;
    }

    @Implementation
    protected static boolean nativeIsInGame() {
        return inGame;
    }

    @Implementation
    protected static boolean nativeIsInSelectionPhase() {
        return selectionPhase;
    }

    @Implementation
    protected static void nativeSetPremiumMode(int premium) {
        premiumMode = premium;
    }

    @Implementation
    protected static void nativeSetCardSkinMode(int mode) {
        cardSkinMode = mode;
    }

    @Implementation
    protected static void nativeSetCardSkinOverride(String cardId, int skinIndex) {
        override("cardSkin", cardId, skinIndex);
    }

    @Implementation
    protected static void nativeSetCardBackOverride(int playerIndex, int cardBackIndex) {
        override("cardBack", String.valueOf(playerIndex), cardBackIndex);
    }

    @Implementation
    protected static void nativeSetEmoteOverride(int emoteId, int action) {
        override("emote", String.valueOf(emoteId), action);
    }

    @Implementation
    protected static void nativeSetHeroSkinOverride(int cardSkinIndex, int premium) {
        override("heroSkin", String.valueOf(cardSkinIndex), premium);
    }

    @Implementation
    protected static void nativeSetPetOverride(int classIndex, int petIndex) {
        override("pet", String.valueOf(classIndex), petIndex);
    }

    @Implementation
    protected static void nativeSetBoardOverride(int playerIndex, int boardIndex) {
        override("board", String.valueOf(playerIndex), boardIndex);
    }

    private static void override(String kind, String slot, int id) {
        overrides.computeIfAbsent(kind, k -> new TreeMap<>()).put(slot, id);
    }

    @Implementation
    protected static void nativeSetNoEmoteCooldown(boolean enabled) {
        noEmoteCooldown = enabled;
    }

    @Implementation
    protected static String nativeGetGameState() throws JSONException {
        return new JSONObject()
                .put("ready", ready)
                .put("hookFramework", hookFrameworkReady)
                .put("tweaksApplied", tweaksApplied)
                .put("inGame", inGame)
                .put("selectionPhase", selectionPhase)
                .put("timeScale", (double) timeScale)
                .put("frameRate", frameRate)
                .put("premiumMode", premiumMode)
                .put("cardSkinMode", cardSkinMode)
                .put("noEmoteCooldown", noEmoteCooldown)
                .put("overrides", new JSONObject((Map) overrides))
                .toString();
    }

    @Implementation
    protected static String nativeDumpDeck() throws JSONException {
        if (!inGame) return "{\"error\":\"not_in_game\"}";
        return new JSONObject().put("cards", new JSONArray(deck)).toString();
    }

    @Implementation
    protected static String nativeEnumerateFields(String className) {
        return declaredNames(className, true);
    }

    @Implementation
    protected static String nativeEnumerateMethods(String className) {
        return declaredNames(className, false);
    }

    private static String declaredNames(String className, boolean fields) {
        JSONArray names = new JSONArray();
        try {
            Class<?> type = Class.forName(className);
            for (Member m : fields ? type.getDeclaredFields() : type.getDeclaredMethods()) names.put(m.getName());
        } catch (ClassNotFoundException e) {
            return "[]";
        }
        return names.toString();
    }

    // ── Config store ──

    private static File ownConfigFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.json");
    }

    @Implementation
    protected static boolean nativeConfigLoadWithJson(String jsonPayload) {
        if (jsonPayload == null) return false;
        try {
            JSONObject json = new JSONObject(jsonPayload);
            // Read every key first, so that a bad value changes nothing
            float newSpeed = json.has("speed") ? (float) json.getDouble("speed") : speed;
            String newLanguage = json.has("language") ? json.getString("language") : language;
            int newMode = json.has("premiumMode") ? json.getInt("premiumMode") : configPremiumMode;
            long newLastSeen = json.has("lastSeen") ? json.getLong("lastSeen") : lastSeen;
            speed = newSpeed;
            language = newLanguage;
            configPremiumMode = newMode;
            lastSeen = newLastSeen;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeConfigLoad(String gameDataDir) {
        File file = gameDataDir == null ? ownConfigFile() : new File(gameDataDir);
        try {
            return nativeConfigLoadWithJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeConfigSave() {
        try {
            String json = new JSONObject()
                    .put("speed", (double) speed)
                    .put("language", language)
                    .put("premiumMode", configPremiumMode)
                    .put("lastSeen", lastSeen)
                    .toString();
            File file = ownConfigFile();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    @Implementation
    protected static float nativeConfigGetSpeed() {
        return speed;
    }

    @Implementation
    protected static String nativeConfigGetLanguage() {
        return language;
    }

    @Implementation
    protected static int nativeConfigGetPremiumMode() {
        return configPremiumMode;
    }

    @Implementation
    protected static boolean nativeConfigSetSpeed(float s) {
        speed = s;
        return true;
    }

    @Implementation
    protected static boolean nativeConfigSetLanguage(String lang) {
        if (lang == null || lang.isEmpty()) return false;
        language = lang;
        return true;
    }

    @Implementation
    protected static boolean nativeConfigSetPremiumModeAndSave(int mode) {
        configPremiumMode = mode;
        return nativeConfigSave();
    }

    @Implementation
    protected static boolean nativeConfigDetectClockRollback() {
        long now = System.currentTimeMillis();
        if (now < lastSeen) return true;
        lastSeen = now;
        return false;
    }

    // ── Licence: always refused ──

    @Implementation
    protected static boolean nativeConfigIsLicensed() {
        return false;
    }

    @Implementation
    protected static String nativeConfigGetExpiry() {
        return "";
    }

    @Implementation
    protected static String nativeConfigGetCertificate() {
        return "";
    }

    @Implementation
    protected static String nativeConfigGetCertUserId() {
        return null;
    }

    @Implementation
    protected static float nativeVerifyLicense(String jsonPayload) {
        return 0f;
    }

    private static void refuse(String input) {
        if (input == null || input.trim().isEmpty()) {
            rejectReason = "empty";
            return;
        }
        try {
            new JSONObject(input);
            rejectReason = "signature not valid";
        } catch (JSONException e) {
            rejectReason = "malformed";
        }
    }

    @Implementation
    protected static boolean nativeConfigImportLicense(String jsonPayload, String basePath) {
        refuse(jsonPayload);
        return false;
    }

    @Implementation
    protected static boolean nativeConfigVerifyAndApply(String jsonPayload) {
        refuse(jsonPayload);
        return false;
    }

    @Implementation
    protected static String nativeVerifyLicenseEx(String jsonPayload) {
        refuse(jsonPayload);
        return "0:" + rejectReason;
    }

    @Implementation
    protected static String nativeConfigGetRejectReason() {
        return rejectReason;
    }

    // ── Device id, kept in <files dir>/device_id ──

    private static File deviceIdFile(Context context) {
        return new File(context.getFilesDir(), "device_id");
    }

    @Implementation
    protected static boolean nativeDeviceIdInit(Context context) throws IOException {
        if (nativeDeviceIdGet(context) == null) nativeDeviceIdRegenerate(context);
        return nativeDeviceIdGet(context) != null;
    }

    @Implementation
    protected static String nativeDeviceIdGet(Context context) throws IOException {
        File file = deviceIdFile(context);
        if (!file.exists()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Implementation
    protected static boolean nativeDeviceIdVerify(Context context, String licenseDeviceId) throws IOException {
        String kept = nativeDeviceIdGet(context);
        return kept != null && kept.equals(licenseDeviceId);
    }

    @Implementation
    protected static boolean nativeDeviceIdRegenerate(Context context) throws IOException {
        File file = deviceIdFile(context);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
