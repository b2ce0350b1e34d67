/*
 * Forwards a click to one of three static SettingsActivity handlers, picked by the action index
 * fixed at construction: 0 saves the skin, 1 saves the speed, and any other value imports a
 * license.
 */
package com.beldavio.hsmod.ui;

import android.view.View;

// Shared click listener for SettingsActivity buttons, dispatching on the action index.
public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                SettingsActivity.onSaveSkinClick(activity, view);
                break;
            case 1:
                SettingsActivity.onSaveSpeedClick(activity, view);
                break;
            // Any index other than 0 or 1, negatives included, falls through to the license
            // import.
            default:
                SettingsActivity.onImportLicenseClick(activity, view);
                break;
        }
    }
}
