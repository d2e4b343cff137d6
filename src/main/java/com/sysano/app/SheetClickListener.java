package com.sysano.app;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * kind fixes how owner and argument are cast. Kind 0 needs an Onboarding and a String, and any
 * other kind needs a PairingSheet and a MaterialButton.
 */
public final class SheetClickListener implements View.OnClickListener {

    // Selects which click handler runs
    public final int kind;

    public final Object owner;

    public final Object argument;

    public SheetClickListener(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Onboarding.selectRole((Onboarding) owner, (String) argument, view);
                return;
            default:
                PairingSheet.toggleTech((PairingSheet) owner, (MaterialButton) argument, view);
                return;
        }
    }
}
