/*
 * Sends a dialog click with the captured activity and text to one of three MainActivity handlers,
 * for an option click, a confirm or a dismiss, picked by variant. The general constructor takes
 * the variant explicitly, while the two-argument one always builds the dismiss case.
 */
package com.sysano.app;

import android.content.DialogInterface;

/** Dialog click listener passing {@link #activity} and {@link #text} to a static {@link MainActivity}
 *  member chosen by {@code variant}. */
public final class MainChoiceClickHandler implements DialogInterface.OnClickListener {
    public final int variant;

    public final com.sysano.app.MainActivity activity;
    public final String text;

    public MainChoiceClickHandler(int variant, com.sysano.app.MainActivity activity, String text) {
        this.variant = variant;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0:
                com.sysano.app.MainActivity.onTextOptionClick(activity,text,dialog,which);
                return;
            case 1:
                com.sysano.app.MainActivity.onTextConfirmClick(activity,text,dialog,which);
                return;
            // Variant 2 and any other value outside 0 and 1 reach the dismiss handler.
            default:
                com.sysano.app.MainActivity.onTextDismissClick(activity,text,dialog,which);
                return;
        }
    }

    /**
     * Argument order is text then activity, the reverse of the general constructor.
     */
    public MainChoiceClickHandler(String text, com.sysano.app.MainActivity activity) {
        this.variant = 2;
        this.text = text;
        this.activity = activity;
    }
}
