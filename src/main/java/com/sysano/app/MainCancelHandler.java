package com.sysano.app;

import android.content.DialogInterface;

/** Dialog cancel listener delegating to {@link MainActivity#onDialogCancelled}. */
public final class MainCancelHandler implements DialogInterface.OnCancelListener {
    /**
     * Stateless; only the cancelled dialog is passed on to MainActivity.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        com.sysano.app.MainActivity.onDialogCancelled(dialog);
    }
}
