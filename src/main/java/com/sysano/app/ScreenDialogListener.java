package com.sysano.app;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.List;

/**
 * Each kind expects its own owner and argument types. A mismatch throws ClassCastException on
 * click, not at construction.
 */
public final class ScreenDialogListener implements DialogInterface.OnClickListener {

    // Selects which dialog handler runs
    public final int kind;

    public final Object owner;

    public final Object argument;

    public ScreenDialogListener(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                FolderScreen.onSearchConfirmed((FolderScreen) owner, (EditText) argument, dialog, which);
                return;
            case 1:
                FolderScreen.onSortChosen((FolderScreen) owner, (List) argument, dialog, which);
                return;
            case 2:
                // Here owner is the File and argument the screen, the reverse order from the other
                // cases.
                InboxScreen.deleteFileConfirmed((File) owner, (InboxScreen) argument, dialog, which);
                return;
            case 3:
                MainActivity.removeHomeConfirmed((MainActivity) owner, (Home) argument, dialog, which);
                return;
            case 4:
                MainActivity.onPermissionsChosen((MainActivity) owner, (String[]) argument, dialog, which);
                return;
            // Kind 5 and any unlisted value delete a transfer.
            default:
                MainActivity.deleteTransferConfirmed((MainActivity) owner, (Transfer) argument, dialog, which);
                return;
        }
    }
}
