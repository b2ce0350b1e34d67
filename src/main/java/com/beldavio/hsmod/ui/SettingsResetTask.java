/*
 * Holds no fields, so one instance can be posted any number of times, and each run calls the same
 * static copy routine.
 */
package com.beldavio.hsmod.ui;

// Runs SettingsActivity.runCopyConfigToGameDir() when posted.
public final class SettingsResetTask implements Runnable {
    @Override
    public final void run() {
        SettingsActivity.runCopyConfigToGameDir();
    }
}
