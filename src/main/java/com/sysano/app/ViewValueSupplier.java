/*
 * Defers one single-argument call until a() runs: dismissing a dialog, reloading a WebView,
 * clearing a thread screen's dialog or clearing finished transfers. The target is untyped and cast
 * per variant, so it must match.
 */
package com.sysano.app;

/** h4.a_2 passing one captured value to a static member chosen by {@code variant}. */
public final class ViewValueSupplier implements h4.a_2 {
    public final int variant;
    public final Object target;

    public ViewValueSupplier(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0: return com.sysano.app.DeviceView.dismissDialog((android.app.Dialog) target);
            case 1: return com.sysano.app.DeviceView.reloadWebView((android.webkit.WebView) target);
            case 2: return com.sysano.app.ThreadScreen.clearDialog((com.sysano.app.ThreadScreen) target);
            default: return com.sysano.app.TransfersScreen.clearFinished((com.sysano.app.TransfersScreen) target);
        }
    }
}
