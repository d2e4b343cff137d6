/*
 * Stateless dialog click listener that forwards the dialog and the pressed button to
 * MainActivity's static confirm handler.
 */
package com.sysano.app;

import android.content.DialogInterface;

/** Dialog click listener delegating to {@link MainActivity#onConfirmDialogClick}. */
public final class ConfirmDialogClickHandler implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        com.sysano.app.MainActivity.onConfirmDialogClick(dialog, which);
    }
}
