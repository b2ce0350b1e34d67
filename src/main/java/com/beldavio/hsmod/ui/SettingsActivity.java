/*
 * Builds the settings screen in code and handles its buttons. onCreate lays out a status line, a
 * skin spinner, a speed field and a licence field, each followed by a button whose
 * SettingsClickListener carries an action number 0, 1 or 2. The static click handlers check the
 * input and post a SettingsDeferredTask to the main looper. writeSkinConfig and writeSpeedConfig
 * save through NativeBridge or GameConfig and post a SettingsResetTask when the save succeeds.
 * runCopyConfigToGameDir copies the library's saved config file over the game's config file.
 */
package com.beldavio.hsmod.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.hsmod.ErrorLogger;
import com.beldavio.hsmod.bridge.NativeBridge;
import com.beldavio.hsmod.tweaks.GameConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Settings screen: skin mode, speed and licence import. Views are built in code.
public class SettingsActivity extends Activity {
    private static final String TAG = "HsMod/Settings";
    private static final String[] SKIN_MODES = {"Skin mode 0", "Skin mode 1", "Skin mode 2", "Skin mode 3"};

    // The native library's own saved config, and the game's config file that GameConfig loads
    private static File savedConfigFile;
    private static File gameConfigFile;

    /**
     * The views are package-private so the static handlers and the tests can read them.
     */
    TextView statusView;
    Spinner skinSpinner;
    EditText speedField;
    EditText licenseField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameConfig.init(this);
        GameConfig config = GameConfig.getInstance();
        // Both static files are reassigned on every onCreate. runCopyConfigToGameDir depends on
        // them and only logs a warning until an activity has been created.
        savedConfigFile = new File(getFilesDir(), "config.json");
        // This is the same HsMod/config.json under the external files dir that the tests write for
        // GameConfig.init to read.
        gameConfigFile = new File(new File(getExternalFilesDir(null), "HsMod"), "config.json");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        statusView = new TextView(this);
        // The reason is only shown when not licensed. A null or empty reason gives plain "Not
        // licensed", and "expired" gives "Not licensed: expired".
        String reason = NativeBridge.getRejectReason();
        if (config.licensed) {
            statusView.setText("Licensed until " + config.expiresAt);
        } else {
            statusView.setText(reason == null || reason.isEmpty() ? "Not licensed" : "Not licensed: " + reason);
        }
        layout.addView(statusView);

        skinSpinner = new Spinner(this);
        skinSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SKIN_MODES));
        int mode = NativeBridge.getConfigPremiumMode();
        // A stored mode outside 0..3 leaves the spinner on its default first item instead of
        // throwing.
        if (mode >= 0 && mode < SKIN_MODES.length) skinSpinner.setSelection(mode);
        layout.addView(skinSpinner);
        // The second argument is the action number the listener receives: 0 for this button, 1 for
        // speed, 2 for licence.
        layout.addView(button("Save skin", 0));

        speedField = new EditText(this);
        speedField.setText(String.valueOf(config.speed));
        layout.addView(speedField);
        layout.addView(button("Save speed", 1));

        licenseField = new EditText(this);
        licenseField.setHint("Licence");
        layout.addView(licenseField);
        layout.addView(button("Import licence", 2));

        setContentView(layout);
    }

    private Button button(String label, int action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new SettingsClickListener(this, action));
        return b;
    }

    /**
     * Posting defers the task until the current click callback has returned, and runs it on the
     * main thread.
     */
    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void toast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    static void onSaveSkinClick(SettingsActivity activity, View view) {
        // The current config speed goes along unchanged with the spinner position and action 0, so
        // the task carries both values whichever one is being saved.
        post(new SettingsDeferredTask(activity, GameConfig.getInstance().speed,
                activity.skinSpinner.getSelectedItemPosition(), 0));
    }

    static void onSaveSpeedClick(SettingsActivity activity, View view) {
        // Trimming lets " 2.5 " parse as 2.5f. A blank field is refused before parsing, with its
        // own message.
        String text = activity.speedField.getText().toString().trim();
        if (text.isEmpty()) {
            toast(activity, "Enter a speed");
            return;
        }
        float speed;
        try {
            speed = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            toast(activity, "Speed must be a number");
            return;
        }
        post(new SettingsDeferredTask(activity, speed, activity.skinSpinner.getSelectedItemPosition(), 1));
    }

    static void onImportLicenseClick(SettingsActivity activity, View view) {
        String text = activity.licenseField.getText().toString().trim();
        if (text.isEmpty()) {
            toast(activity, "Paste a licence first");
            return;
        }
        GameConfig config = GameConfig.getInstance();
        // On success the status line is rebuilt from config.expiresAt. On failure it shows the
        // bridge's reject reason, for example "Licence refused: signature not valid".
        if (config.importLicense(text)) {
            activity.statusView.setText("Licensed until " + config.expiresAt);
            post(new SettingsResetTask());
        } else {
            activity.statusView.setText("Licence refused: " + NativeBridge.getRejectReason());
        }
    }

    static void writeSkinConfig(SettingsActivity activity, float value, int index) {
        // The mode is saved first and only applied to the running game when the save succeeded, so
        // a failed save leaves the game's mode as it was.
        if (NativeBridge.setConfigPremiumModeAndSave(index)) {
            NativeBridge.setPremiumMode(index);
            post(new SettingsResetTask());
            toast(activity, "Skin mode saved");
        } else {
            toast(activity, "Skin mode not saved");
        }
    }

    static void writeSpeedConfig(SettingsActivity activity, float value, int index) {
        GameConfig config = GameConfig.getInstance();
        // When setSpeed refuses the value, the toast tells an unlicensed user why and otherwise
        // gives the generic failure.
        if (config.setSpeed(value)) {
            post(new SettingsResetTask());
            toast(activity, "Speed saved");
        } else {
            toast(activity, config.licensed ? "Speed not saved" : "Speed not saved: not licensed");
        }
    }

    static void runCopyConfigToGameDir() {
        // This covers a missing library config, for example when nothing has been saved yet, and a
        // class that no activity has initialised. The method logs and returns without touching the
        // game's file.
        if (savedConfigFile == null || !savedConfigFile.exists()) {
            Log.w(TAG, "runCopyConfigToGameDir: no saved config at " + savedConfigFile);
            return;
        }
        try {
            // The mkdirs result is ignored. If the HsMod folder can't be made, Files.copy throws
            // an IOException, which the catch below logs.
            gameConfigFile.getParentFile().mkdirs();
            // Without REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException whenever
            // the game's config file is already there.
            Files.copy(savedConfigFile.toPath(), gameConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Log.i(TAG, "Config copied to " + gameConfigFile);
        } catch (IOException e) {
            ErrorLogger.logError(e, new StringBuilder("runCopyConfigToGameDir failed: "), TAG);
        }
    }
}
