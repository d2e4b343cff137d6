/*
 * Dialog button listener that captures two values and a selector; onClick casts them to the types
 * one of six static handlers needs. The dialog and the pressed button index are passed through
 * unchanged.
 */
package com.sysano.app;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.List;

public final class ConfirmDialogClick implements DialogInterface.OnClickListener {
    public final Object first;
    public final Object second;
    public final int kind;

    public ConfirmDialogClick(Object first, Object second, int kind) {
        this.first = first; this.second = second;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: FolderScreen.l((FolderScreen) first, (EditText) second, dialog, which); return;
            case 1: FolderScreen.k((FolderScreen) first, (List) second, dialog, which); return;
            // Unlike the other branches, the File comes first and the screen second here.
            case 2: InboxScreen.g((File) first, (InboxScreen) second, dialog, which); return;
            case 3: MainActivity.o((MainActivity) first, (Home) second, dialog, which); return;
            case 4: MainActivity.l((MainActivity) first, (String[]) second, dialog, which); return;
            // Any selector from 5 up, or below 0, ends here and needs a MainActivity and a
            // Transfer.
            default: MainActivity.G((MainActivity) first, (Transfer) second, dialog, which); return;
        }
    }
}
