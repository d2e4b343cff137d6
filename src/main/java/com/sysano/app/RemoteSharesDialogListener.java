package com.sysano.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class RemoteSharesDialogListener implements DialogInterface.OnClickListener {

    // 0: file action on a browsed entry, 1: device pick for a share
    public final int kind;

    public final RemoteShares shares;

    public final Object first;
    public final Object second;

    public final ArrayList list;

    /**
     * Each constructor sets kind itself, so kind always matches what first and second hold. The
     * list comes first here but last in the other constructor.
     */
    public RemoteSharesDialogListener(ArrayList list, RemoteShares shares, Browse browse, ShareRepository.Entry entry) {
        kind = 0;
        this.list = list;
        this.shares = shares;
        this.first = browse;
        this.second = entry;
    }

    /**
     * first holds the contact id and second the share. The default case casts them back to these
     * types.
     */
    public RemoteSharesDialogListener(RemoteShares shares, String contactId, ShareRepository.Share share, ArrayList list) {
        kind = 1;
        this.shares = shares;
        this.first = contactId;
        this.second = share;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Browse browse = (Browse) first;
                ShareRepository.Entry entry = (ShareRepository.Entry) second;
                RemoteShares.runFileAction(list, shares, browse, entry, dialog, which);
                return;
            default:
                String string = (String) first;
                ShareRepository.Share share = (ShareRepository.Share) second;
                ArrayList arrayList = list;
                RemoteShares.pickDevice(shares, string, share, arrayList, dialog, which);
                return;
        }
    }
}
