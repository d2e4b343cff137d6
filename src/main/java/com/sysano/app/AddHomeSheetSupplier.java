/*
 * Defers one of two AddHomeSheet click actions until a() is called, holding the owner and the
 * sheet to pass along; the variant fixed at construction picks which action runs.
 */
package com.sysano.app;

/** h4.a_2 delegating to a static {@link AddHomeSheet} member chosen by {@code variant}. */
public final class AddHomeSheetSupplier implements h4.a_2 {
    public final t1.e_2 owner;
    public final int variant;

    public final com.sysano.app.AddHomeSheet sheet;

    public AddHomeSheetSupplier(t1.e_2 owner,com.sysano.app.AddHomeSheet sheet, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.sheet = sheet;
    }

    @Override
    public final Object a() {
        switch (variant) {
            case 0:
                return com.sysano.app.AddHomeSheet.onScanQrClicked(owner,sheet);
            // Any variant other than 0 falls through to the paste-link action, so an out-of-range
            // value still runs something instead of throwing.
            default:
                return com.sysano.app.AddHomeSheet.onPasteLinkClicked(owner,sheet);
        }
    }
}
