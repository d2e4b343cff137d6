/*
 * Pairs one PairingSheet with a selector fixed at construction; a() forwards the sheet to the
 * PairingSheet static method that the selector picks and returns whatever it yields.
 */
package com.sysano.app;

public final class PairingSheetGetter implements m4.a_2 {
    public final PairingSheet sheet;
    public final int kind;

    public PairingSheetGetter(PairingSheet sheet, int kind) {
        this.sheet = sheet;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return PairingSheet.d(sheet);
            case 1: return PairingSheet.e(sheet);
            case 2: return PairingSheet.b(sheet);
            case 3: return PairingSheet.f(sheet);
            // Selectors outside 0 to 3 all reach this branch, so 4 and 99 behave the same.
            default: return PairingSheet.g(sheet);
        }
    }
}
