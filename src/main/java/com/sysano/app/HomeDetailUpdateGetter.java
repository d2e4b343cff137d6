/*
 * Each of the two constructors fixes the selector. a() forwards the stored subject, host and
 * enabled flag to HomeDetailScreen.h or Updates.n, in the order each of those expects.
 */
package com.sysano.app;

public final class HomeDetailUpdateGetter implements m4.a_2 {
    public final Object subject;
    public final boolean enabled;
    public final Object host;
    public final int kind;

    /**
     * Parameter order is subject, host, flag here but flag, subject, host in the other
     * constructor; only the types tell them apart.
     */
    public HomeDetailUpdateGetter(ShareRepository.Share subject, HomeDetailScreen host, boolean enabled) {
        this.subject = subject;
        this.enabled = enabled;
        this.host = host;
        this.kind = 0;
    }

    public HomeDetailUpdateGetter(boolean enabled, Updates.Info subject, MainActivity host) {
        this.subject = subject;
        this.enabled = enabled;
        this.host = host;
        this.kind = 1;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return HomeDetailScreen.h((ShareRepository.Share) subject, (HomeDetailScreen) host, enabled);
            default: return Updates.n(enabled, (Updates.Info) subject, (MainActivity) host);
        }
    }
}
