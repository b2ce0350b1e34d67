/*
 * Drives SettingsActivity through Robolectric with the shadow bridge loaded and a game config
 * whose speed is 2.5. It clicks buttons by their labels and reads the toasts, the status line, the
 * bridge's config store and the files on disk. The tests check the starting screen, saving a skin
 * mode, the refusals when saving a speed, and the refusals when importing a licence.
 */
package com.beldavio.hsmod.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldavio.hsmod.ModState;
import com.beldavio.hsmod.bridge.NativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private File gameConfig;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        ModState.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The file is written before the activity is built, because its onCreate calls
        // GameConfig.init, which reads it.
        gameConfig = ModState.writeGameConfig(app, "{\"speed\":2.5}");
        NativeBridge.init();
        Intent intent = new Intent(app, SettingsActivity.class);
        // This fails early if the manifest doesn't declare the activity, before buildActivity is
        // tried.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Buttons are found among the siblings of the status view, which is the activity's single root
     * layout. The main looper is then idled so that posted tasks and toasts have run before any
     * assertion.
     */
    private void click(String label) {
        ViewGroup layout = (ViewGroup) activity.statusView.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && label.equals(((Button) layout.getChildAt(i)).getText().toString())) {
                layout.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheCurrentSpeedAndNotLicensed() {
        // The field holds String.valueOf(2.5f), which is "2.5".
        assertEquals("2.5", activity.speedField.getText().toString());
        assertEquals("Not licensed", activity.statusView.getText().toString());
    }

    @Test
    public void saveSkinSavesAppliesAndCopiesTheConfigToTheGame() throws Exception {
        activity.skinSpinner.setSelection(2);
        click("Save skin");
        assertEquals("Skin mode saved", ShadowToast.getTextOfLatestToast());
        assertEquals(2, NativeBridge.getConfigPremiumMode());
        assertEquals(2, ModState.gameState().getInt("premiumMode"));
        // The game's config file now contains the new mode, so the library's saved config has been
        // copied over it.
        assertTrue(new String(Files.readAllBytes(gameConfig.toPath())).contains("\"premiumMode\":2"));
    }

    @Test
    public void saveSpeedRefusesABadFieldAndWhileUnlicensed() {
        activity.speedField.setText("");
        click("Save speed");
        assertEquals("Enter a speed", ShadowToast.getTextOfLatestToast());
        activity.speedField.setText("fast");
        click("Save speed");
        assertEquals("Speed must be a number", ShadowToast.getTextOfLatestToast());
        activity.speedField.setText("4");
        click("Save speed");
        // "4" parses, but the save is refused because there is no licence. Neither the bridge
        // speed nor the library's config file changes.
        assertEquals("Speed not saved: not licensed", ShadowToast.getTextOfLatestToast());
        assertEquals(2.5f, NativeBridge.getConfigSpeed(), 0f);
        assertFalse(new File(activity.getFilesDir(), "config.json").exists());
    }

    @Test
    public void importLicenceRefusesAnEmptyFieldAndShowsTheRejectReason() {
        // The licence field starts empty, so the click only shows the toast and leaves the status
        // line alone.
        click("Import licence");
        assertEquals("Paste a licence first", ShadowToast.getTextOfLatestToast());
        assertEquals("Not licensed", activity.statusView.getText().toString());
        // Well-formed JSON with a signature gets as far as the bridge, whose refusal reason
        // appears in the status line.
        activity.licenseField.setText("{\"user\":\"me\",\"sig\":\"abc\"}");
        click("Import licence");
        assertEquals("Licence refused: signature not valid", activity.statusView.getText().toString());
    }
}
