/*
 * Defers one of seven update-flow actions on the captured MainActivity, such as updating now,
 * retrying or opening settings, until a() is called, and returns that action's result.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link com.sysano.app.Updates} call chosen by {@code variant}. */
public final class UpdatesValueSupplier implements h4.a_2 {
    public final int variant;

    public final com.sysano.app.MainActivity activity;

    public UpdatesValueSupplier(com.sysano.app.MainActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                return com.sysano.app.Updates.onUpdateNow(activity);
            case 1:
                return com.sysano.app.Updates.onOpenSettings(activity);
            case 2:
                return com.sysano.app.Updates.onContinueClick(activity);
            case 3:
                return com.sysano.app.Updates.onConfirmClick(activity);
            case 4:
                return com.sysano.app.Updates.onRetry(activity);
            case 5:
                return com.sysano.app.Updates.onCheckNowClick(activity);
            // Variant 6 and any value outside 0 to 5 reach showEveryDialog.
            default:
                return com.sysano.app.Updates.showEveryDialog(activity);
        }
    }
}
