package com.sysano.app;

/**
 * Runs one Onboarding action on the bound instance. Both fields are final, so an instance always
 * runs the same action.
 */
public final class OnboardingSupplier implements h4.a_2 {

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return Onboarding.finishOnboardingLater(onboarding);
            case 1:
                return Onboarding.exitOnboarding(onboarding);
            case 2:
                return Onboarding.saveNameAndScan(onboarding);
            case 3:
                return Onboarding.openPasteLink(onboarding);
            case 4:
                return Onboarding.requestBackgroundRun(onboarding);
            case 5:
                return Onboarding.openBatterySettingsAction(onboarding);
            case 6:
                return Onboarding.advanceFromRole(onboarding);
            case 7:
                return Onboarding.saveAndShare(onboarding);
            case 8:
                return Onboarding.saveAndFinish(onboarding);
            // Kind 9 and any value outside 0-8 complete setup.
            default:
                return Onboarding.completeSetup(onboarding);
        }
    }

    // Selects which onboarding action runs
    public final int kind;

    public final Onboarding onboarding;

    public OnboardingSupplier(Onboarding onboarding, int kind) {
        this.kind = kind;
        this.onboarding = onboarding;
    }
}
