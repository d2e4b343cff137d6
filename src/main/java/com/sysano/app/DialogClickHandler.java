/*
 * Forwards a dialog button click, together with three captured values, to one of five static
 * handlers chosen by variant. These cover the inbox file menu, home and text input confirmation, a
 * JSON option choice and creating a remote folder. The fields are untyped and cast only inside
 * onClick, so the constructor's argument order and types must match what the chosen variant
 * expects.
 */
package com.sysano.app;

import android.content.DialogInterface;

/** Dialog click listener passing three captured values to a static member chosen by {@code variant}. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogClickHandler(Object first, Object second, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0:
                // The raw ArrayList cast leaves element types unchecked; the handler receives the
                // list, screen and file, then the dialog and the index pressed.
                com.sysano.app.InboxScreen.fileMenuChoice((java.util.ArrayList) first,(com.sysano.app.InboxScreen) second,(java.io.File) third,dialog,which);
                return;
            case 1:
                com.sysano.app.MainActivity.onHomeInputConfirmed((android.widget.EditText) first,(com.sysano.app.MainActivity) second,(com.sysano.app.Home) third,dialog,which);
                return;
            case 2:
                com.sysano.app.MainActivity.onJsonOptionClick((com.sysano.app.MainActivity) first,(String) second,(org.json.JSONObject) third,dialog,which);
                return;
            case 3:
                com.sysano.app.MainActivity.onTextInputConfirmed((android.widget.EditText) first,(com.sysano.app.MainActivity) second,(String) third,dialog,which);
                return;
            default:
                // Variant 4 and any unknown value reach the folder creation confirm.
                com.sysano.app.RemoteShares.confirmMkdir((android.widget.EditText) first,(com.sysano.app.RemoteShares) second,(com.sysano.app.Browse) third,dialog,which);
                return;
        }
    }
}
