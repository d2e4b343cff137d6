/*
 * Captures a t1.e_2 and an AddHomeSheet; a() passes both to AddHomeSheet.a when the selector is 0
 * and to AddHomeSheet.b for every other value.
 */
package com.sysano.app;

public final class AddHomeSheetGetter implements m4.a_2 {
    public final t1.e_2 context; public final AddHomeSheet sheet; public final int kind;
    public AddHomeSheetGetter(t1.e_2 context, AddHomeSheet sheet, int kind) { this.context = context; this.sheet = sheet; this.kind = kind; }
    @Override
    public final Object a() { return kind == 0 ? AddHomeSheet.a(context, sheet) : AddHomeSheet.b(context, sheet); }
}
