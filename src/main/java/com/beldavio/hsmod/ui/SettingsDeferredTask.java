/*
 * Captures a float value and an index at construction and passes them, along with the activity, to
 * a static SettingsActivity writer when run.
 */
package com.beldavio.hsmod.ui;

// Deferred SettingsActivity work: mode 0 writes the skin config, any other mode the speed config.
public final class SettingsDeferredTask implements Runnable {
    public final int mode;
    public final SettingsActivity activity;
    public final float value;
    public final int index;

    public SettingsDeferredTask(SettingsActivity activity, float value, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SettingsActivity.writeSkinConfig(activity, value, index);
                break;
            // Every mode except 0, not only 1, writes the speed config.
            default:
                SettingsActivity.writeSpeedConfig(activity, value, index);
                break;
        }
    }
}
