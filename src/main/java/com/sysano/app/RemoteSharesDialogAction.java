/*
 * Dialog button listener bound to a RemoteShares and a Transfer. onClick forwards them, with the
 * dialog and button index, to RemoteShares.q when the selector is 0 and to RemoteShares.u for any
 * other value.
 */
package com.sysano.app;

import android.content.DialogInterface;

public final class RemoteSharesDialogAction implements DialogInterface.OnClickListener {
    public final RemoteShares shares;
    public final Transfer transfer;
    public final int kind;

    public RemoteSharesDialogAction(RemoteShares shares, Transfer transfer, int kind) {
        this.kind = kind;
        this.shares = shares;
        this.transfer = transfer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 0)
            RemoteShares.q(shares, transfer, dialog, which);
        else
            RemoteShares.u(shares, transfer, dialog, which);
    }
}
