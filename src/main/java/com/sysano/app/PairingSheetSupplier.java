package com.sysano.app;

public final class PairingSheetSupplier implements h4.a_2 {

    @Override
    public final Object a() {
        // Kind 3 and any value outside 0-2 copy the link. Every kind acts on the same bound sheet.
        switch (kind) {
            case 0:
                return PairingSheet.regenerateCode(sheet);
            case 1:
                return PairingSheet.regenerateAfterButton(sheet);
            case 2:
                return PairingSheet.dismissOnTap(sheet);
            default:
                return PairingSheet.copyLink(sheet);
        }
    }

    // Selects which pairing sheet action runs
    public final int kind;

    public final PairingSheet sheet;

    public PairingSheetSupplier(PairingSheet sheet, int kind) {
        this.kind = kind;
        this.sheet = sheet;
    }
}
