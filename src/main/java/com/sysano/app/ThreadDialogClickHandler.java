package com.sysano.app;

import android.content.DialogInterface;

/** Dialog click listener that either delegates to {@link ThreadScreen} or finishes the activity held by
 *  the target; {@code variant} chooses which. */
public final class ThreadDialogClickHandler implements DialogInterface.OnClickListener {
    public final int variant;
    public final Object target;

    /**
     * target must be a ThreadScreen for variant 0 and an x3.i_2 for any other value.
     */
    public ThreadDialogClickHandler(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0: com.sysano.app.ThreadScreen.onClearConfirmed((com.sysano.app.ThreadScreen) target, dialog, which); break;
            // Ignores dialog and which: any button calls finish() on the target's field a.
            default: ((x3.i_2) target).a.finish(); break;
        }
    }
}
