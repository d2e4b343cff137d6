package com.sysano.app;

public final class OnboardingPairingSupplier implements h4.a_2 {

    // Selects which callback runs
    public final int kind;

    public OnboardingPairingSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object a() {
        // Kind 0 goes to Onboarding, and every other value goes to PairingSheet.
        switch (kind) {
            case 0:
                return Onboarding.noOp();
            default:
                return PairingSheet.noOp();
        }
    }
}
