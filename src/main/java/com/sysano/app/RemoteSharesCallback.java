/*
 * Serves two interfaces from one pair of fields. c() treats them as a RemoteShares and a Transfer
 * and picks RemoteShares.A or RemoteShares.i by selector. invoke ignores the selector and always
 * treats them as a DevicesScreen and a JSONArray.
 */
package com.sysano.app;

import m4.p_2;

import org.json.JSONArray;

public final class RemoteSharesCallback implements p_2, m4.l_2 {
    public final Object shares;
    public final Object transfer;
    public final int kind;

    public RemoteSharesCallback(Object shares, Object transfer, int kind) {
        this.shares = shares; this.transfer = transfer;
        this.kind = kind;
    }

    @Override
    public Object c(Object downloaded, Object total) {
        // Both arguments are cast to Long, so a boxed Integer here throws ClassCastException.
        return kind == 0
                ? RemoteShares.A((RemoteShares) shares, (Transfer) transfer, (Long) downloaded, (Long) total)
                : RemoteShares.i((RemoteShares) shares, (Transfer) transfer, (Long) downloaded, (Long) total);
    }

    @Override
    public Object invoke(Object v) {
        return DevicesScreen.d((DevicesScreen) shares, (JSONArray) transfer, (Integer) v);
    }
}
