package com.sysano.app;

/** h4.a_2 delegating to a static {@link CoreShareRepository} query chosen by {@code variant}. */
public final class RepositoryValueSupplier implements h4.a_2 {
    public final int variant;

    public final String key;

    public RepositoryValueSupplier(String key, int variant) {
        this.variant = variant;
        this.key = key;
    }

    @Override
    public final Object a() {
        // Variant 0 fetches remote info for key; any other value fetches the remote shares. The
        // key is passed on unchecked.
        switch (variant) {
            case 0:
                return com.sysano.app.CoreShareRepository.fetchRemoteInfo(key);
            default:
                return com.sysano.app.CoreShareRepository.fetchRemoteShares(key);
        }
    }
}
