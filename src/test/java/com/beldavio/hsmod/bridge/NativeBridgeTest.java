/*
 * Calls NativeBridge's public methods against the ShadowNativeBridge shadow. It covers licence
 * refusals and their reasons, the library's config store, clock-rollback detection, the device id
 * file, not-loaded fallbacks, toasts and the logging of failing native calls. ModState.reset runs
 * before each test, so every call made before NativeBridge.init sees an unloaded bridge.
 */
package com.beldavio.hsmod.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.beldavio.hsmod.ModState;
import com.beldavio.hsmod.stubs.ShadowNativeBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ModState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void licenceCallsAreRefusedWithTheirReasons() {
        NativeBridge.init();
        // A blank string is refused with the reason "empty" rather than being parsed.
        assertFalse(NativeBridge.importLicense(" "));
        assertEquals("empty", NativeBridge.getRejectReason());
        // The Ex variant returns a "0:" prefix plus the reason, and text that isn't JSON gives
        // "malformed".
        assertEquals("0:malformed", NativeBridge.verifyLicenseEx("not json"));
        // Well-formed JSON with a signature is still refused. The speed of 8 inside it must not be
        // applied, as the next check but one shows.
        assertFalse(NativeBridge.verifyAndApplyConfig("{\"speed\":8,\"sig\":\"abc\"}"));
        assertEquals("signature not valid", NativeBridge.getRejectReason());
        assertEquals(1.0f, NativeBridge.getConfigSpeed(), 0f);
        assertFalse(NativeBridge.isLicensed());
        assertEquals(0f, NativeBridge.verifyLicense("{}"), 0f);
        assertEquals("", NativeBridge.getExpiry());
        assertEquals("", NativeBridge.getCertificateText());
        assertNull(NativeBridge.getCertUserId());
    }

    @Test
    public void configSettersSaveAndLoadTheLibrarysOwnFile() {
        // Before init the save is expected to fail rather than write a file.
        assertFalse(NativeBridge.saveConfig()); // not loaded
        NativeBridge.init();
        assertTrue(NativeBridge.setConfigSpeed(2.5f));
        // An empty language is refused and leaves the stored one.
        assertFalse(NativeBridge.setConfigLanguage(""));
        assertTrue(NativeBridge.setConfigLanguage("fr"));
        assertTrue(NativeBridge.saveConfig());
        // Loading from a JSON string replaces the in-memory values but does not write the file
        // saved just above.
        assertTrue(NativeBridge.loadConfigWithJson("{\"speed\":1.0,\"language\":\"en\"}"));
        // One bad value (a speed of "fast") fails the whole load, so the language stays "en" and
        // is not changed to "de".
        assertFalse(NativeBridge.loadConfigWithJson("{\"speed\":\"fast\",\"language\":\"de\"}"));
        assertEquals("en", NativeBridge.getConfigLanguage());

        // A null path loads the library's own file, restoring the 2.5 and "fr" saved before the
        // JSON loads.
        assertTrue(NativeBridge.loadConfig(null));
        assertEquals(2.5f, NativeBridge.getConfigSpeed(), 0f);
        assertEquals("fr", NativeBridge.getConfigLanguage());
    }

    @Test
    public void clockRollbackIsDetectedAfterALastSeenInTheFuture() {
        assertFalse(NativeBridge.detectClockRollback()); // not loaded
        NativeBridge.init();
        // The first check after init finds no rollback and records the current time as the last
        // time seen.
        assertFalse(NativeBridge.detectClockRollback());
        // A last-seen time 3,600,000 ms (one hour) ahead makes the current time earlier than it,
        // which counts as a rollback.
        NativeBridge.loadConfigWithJson("{\"lastSeen\":" + (System.currentTimeMillis() + 3_600_000L) + "}");
        assertTrue(NativeBridge.detectClockRollback());
    }

    @Test
    public void deviceIdIsKeptVerifiedAndRegenerated() {
        // No device id exists until initDeviceId creates one.
        assertNull(NativeBridge.getDeviceId(app));
        assertTrue(NativeBridge.initDeviceId(app));
        String id = NativeBridge.getDeviceId(app);
        assertNotNull(id);
        assertTrue(NativeBridge.verifyDeviceId(app, id));
        assertFalse(NativeBridge.verifyDeviceId(app, "someone-else"));
        // Regenerating writes a fresh random id, so it differs from the previous one.
        assertTrue(NativeBridge.regenerateDeviceId(app));
        assertNotEquals(id, NativeBridge.getDeviceId(app));
    }

    @Test
    public void hooksAndQueriesAnswerNotLoadedUntilInitThenReachTheGame() throws Exception {
        assertFalse(NativeBridge.isReady());
        // Before init, the queries answer with fixed fallbacks instead of reaching the game.
        assertEquals("{\"error\":\"not_loaded\"}", NativeBridge.getGameState());
        assertEquals("{\"error\":\"not_loaded\"}", NativeBridge.dumpDeck());
        assertEquals("[]", NativeBridge.enumerateFields("com.beldavio.hsmod.tweaks.GameConfig"));
        assertFalse(NativeBridge.setGameSpeed(2.0f));

        NativeBridge.init();
        assertTrue(NativeBridge.isReady());
        assertTrue(NativeBridge.setGameSpeed(2.0f));
        // A frame rate of 0 is refused, and 60 is accepted and shows up in the game state.
        assertFalse(NativeBridge.setFrameRate(0));
        assertTrue(NativeBridge.setFrameRate(60));
        NativeBridge.setCardSkinOverride("card-1", 3);
        JSONObject state = ModState.gameState();
        assertEquals(2.0, state.getDouble("timeScale"), 0);
        assertEquals(60, state.getInt("frameRate"));
        assertEquals(3, state.getJSONObject("overrides").getJSONObject("cardSkin").getInt("card-1"));

        // Once loaded but outside a match, the deck dump reports not_in_game instead of a deck.
        assertEquals("{\"error\":\"not_in_game\"}", NativeBridge.dumpDeck());
        // This simulates the game starting a match, which also opens its selection phase.
        ShadowNativeBridge.enterMatch("card-1", "card-2");
        assertTrue(NativeBridge.isInGame());
        assertTrue(NativeBridge.isInSelectionPhase());
        assertEquals("{\"cards\":[\"card-1\",\"card-2\"]}", NativeBridge.dumpDeck());
        // Field names come from reflection on the named class, so GameConfig's speed field
        // appears, and an unknown class gives an empty array.
        assertTrue(NativeBridge.enumerateFields("com.beldavio.hsmod.tweaks.GameConfig").contains("\"speed\""));
        assertEquals("[]", NativeBridge.enumerateMethods("no.such.Class"));
    }

    @Test
    public void showToastShowsTheMessageOnTheMainThread() {
        NativeBridge.setContext(app);
        NativeBridge.showToast("hello");
        // The toast is posted to the main looper, so nothing is shown until the looper idles.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingNativeCallIsLoggedAndAnsweredWithItsFallback() {
        // A null context makes the native call throw NullPointerException. The wrapper returns
        // null and logs an error under HsMod/Native whose message is "getDeviceId failed: "
        // followed by the exception, with the throwable attached.
        assertNull(NativeBridge.getDeviceId(null));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("HsMod/Native").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.startsWith("getDeviceId failed: java.lang.NullPointerException"));
        assertNotNull(item.throwable);
    }
}
