/*
 * Checked-state listener whose selector decides how the target is read. Kinds 0 to 2 cast it and
 * hand it to a static handler with the button and the new state. Every other kind treats it as a
 * Chip and relays the change itself.
 */
package com.sysano.app;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0: Controls.k((m4.l_2) target, button, checked); return;
            case 1: SettingsScreen.r((SettingsScreen) target, button, checked); return;
            case 2: SharingScreen.e((SharingScreen) target, button, checked); return;
            default:
                Chip chip = (Chip) target;
                e2.g filter = chip.o;
                // A null chip.o skips this block and goes straight to the upstream listener.
                if (filter != null) {
                    e2.a_2 delegator = (e2.a_2)
                            ((androidx.emoji2.text.o_2) filter).g;
                    // The checked value picks which delegator call runs; delegator.d() runs only
                    // when that call returned true.
                    boolean intercepted = checked
                            ? delegator.a(chip)
                            : delegator.e(chip, delegator.e);
                    if (intercepted) {
                        delegator.d();
                    }
                }
                // Runs after the delegator step, so chip.n gets the same button and state once
                // that step is done.
                CompoundButton.OnCheckedChangeListener upstream = chip.n;
                if (upstream != null) {
                    upstream.onCheckedChanged(button, checked);
                }
                return;
        }
    }
}
