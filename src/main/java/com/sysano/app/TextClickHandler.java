package com.sysano.app;

import android.content.DialogInterface;
import android.widget.EditText;

/** Dialog click listener passing {@link #activity} and {@link #input} to a static {@link MainActivity}
 *  member chosen by {@code variant}. */
public final class TextClickHandler implements DialogInterface.OnClickListener {
    public final int variant;
    public final MainActivity activity;
    public final EditText input;

    /**
     * The EditText itself is captured, not its text, so the callee reads whatever the field holds
     * at click time.
     */
    public TextClickHandler(MainActivity activity,EditText et, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.input = et;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Variant 0 confirms and any other value submits.
        switch (variant) {
            case 0:
                com.sysano.app.MainActivity.onInputConfirmed(activity,input,dialog,which);
                return;
            default:
                com.sysano.app.MainActivity.onInputSubmitted(activity,input,dialog,which);
                return;
        }
    }
}
