package com.sysano.app;

import android.content.DialogInterface;

public final class RemoteSharesTransferListener implements DialogInterface.OnClickListener {

    // Selects which transfer confirmation runs
    public final int kind;

    public final RemoteShares shares;

    public final Transfer transfer;

    public RemoteSharesTransferListener(RemoteShares shares, Transfer transfer, int kind) {
        this.kind = kind;
        this.shares = shares;
        this.transfer = transfer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 uploads after confirmation, and any other value confirms a download. Both receive
        // the dialog and button index unchanged.
        switch (kind) {
            case 0:
                RemoteShares.uploadAfterConfirm(shares, transfer, dialog, which);
                return;
            default:
                RemoteShares.downloadConfirmed(shares, transfer, dialog, which);
        }
    }
}
