package com.sysano.app;

import org.json.JSONArray;

/**
 * c ignores kind and needs a DevicesScreen owner with a JSONArray argument. b needs a RemoteShares
 * owner and a Transfer argument.
 */
public final class RemoteSharesFunction implements h4.p_2, h4.l_2 {

    // Selects which progress callback runs in the two-argument form
    public final int kind;

    public final Object owner;

    public final Object argument;

    public RemoteSharesFunction(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public Object b(Object object, Object object2) {
        switch (kind) {
            case 0:
                return RemoteShares.downloadProgress((RemoteShares) owner, (Transfer) argument, (Long) object, (Long) object2);
            // Any kind other than 0 reports upload progress. Both progress values must be Long, or
            // the cast throws.
            default:
                return RemoteShares.uploadProgress((RemoteShares) owner, (Transfer) argument, (Long) object, (Long) object2);
        }
    }

    @Override
    public Object c(Object object) {
        return DevicesScreen.peerViaText((DevicesScreen) owner, (JSONArray) argument, (Integer) object);
    }
}
