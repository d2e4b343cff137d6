/*
 * Forwards a dialog button press with the captured activity to MainActivity's prompt, options or
 * info dialog handler; the variant picks which, and the dialog and pressed index pass through
 * unchanged.
 */
package com.sysano.app;

import android.content.DialogInterface;

/** Dialog click listener passing {@link #activity} to a static {@link MainActivity} member chosen by {@code variant}. */
public final class MainDialogClickHandler implements DialogInterface.OnClickListener {
    public final int variant;

    public final com.sysano.app.MainActivity activity;

    public MainDialogClickHandler(com.sysano.app.MainActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0:
                com.sysano.app.MainActivity.onPromptDialogClick(activity,dialog,which);
                return;
            case 1:
                com.sysano.app.MainActivity.onOptionsDialogClick(activity,dialog,which);
                return;
            // Variant 2 and any other value outside 0 and 1 go to the info dialog handler.
            default:
                com.sysano.app.MainActivity.onInfoDialogClick(activity,dialog,which);
                return;
        }
    }
}
