/*
 * Routes a compound button's checked change to one of three handlers picked by variant: the
 * settings WAN toggle, the sharing host toggle, or a listener stored on a Chip. The target is cast
 * only when the change fires, so its type must match the variant.
 */
package com.sysano.app;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/** Checked-change listener delegating to a static screen member or to a {@link Chip}'s own listener. */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int variant;
    public final Object target;

    public CheckedChangeDispatcher(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (variant) {
            case 0: com.sysano.app.SettingsScreen.onWanToggled((com.sysano.app.SettingsScreen) target, button, isChecked); return;
            case 1: com.sysano.app.SharingScreen.onHostToggled((com.sysano.app.SharingScreen) target, button, isChecked); return;
            default: {
                // Reads the Chip's field n and forwards the change only when it is set; with no
                // listener stored, the event is dropped.
                CompoundButton.OnCheckedChangeListener listener = ((Chip) target).n;
                if (listener != null) {
                    listener.onCheckedChanged(button, isChecked);
                }
                return;
            }
        }
    }
}
