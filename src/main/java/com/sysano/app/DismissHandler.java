/*
 * Runs cleanup when a dialog is dismissed: variant 0 releases a captured WebView, and any other
 * variant notifies the captured pairing sheet. The target is cast only on dismiss, so it must
 * match the variant.
 */
package com.sysano.app;

import android.content.DialogInterface;

/** Dialog dismiss listener passing the target to a static member chosen by {@code variant}. */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int variant;
    public final Object target;

    public DismissHandler(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (variant) {
            case 0: com.sysano.app.DeviceView.releaseWebView((android.webkit.WebView) target, dialog); break;
            default: com.sysano.app.PairingSheet.onDialogDismissed((com.sysano.app.PairingSheet) target, dialog); break;
        }
    }
}
