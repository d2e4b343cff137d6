/*
 * Keeps two untyped values and a selector; a() casts them to the types one of eight static methods
 * expects and calls it. The selector and the real types of first and second must agree, or a
 * ClassCastException follows.
 */
package com.sysano.app;

import android.widget.EditText;

import java.io.File;

public final class DualArgDispatcher implements m4.a_2 {
    public final Object first;
    public final Object second;
    public final int kind;

    public DualArgDispatcher(Object first, Object second, int kind) {
        this.first = first; this.second = second;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (kind) {
            // For kinds 0, 2, 6 and 7 the sheet, screen or activity is the second value, not the
            // first; the order follows each callee's parameters.
            case 0: return AddItemSheet.a((t1.e_2) first, (AddItemSheet) second);
            case 1: return Controls.p((Controls) first, (String) second);
            case 2: return FolderScreen.f((RemoteShares.Folder) first, (FolderScreen) second);
            case 3: return InboxScreen.f((InboxScreen) first, (File) second);
            case 4: return MsgViews.b((MainActivity) first, (Msg) second);
            case 5: return SettingsScreen.q((SettingsScreen) first, (String) second);
            case 6: return SettingsScreen.l((EditText) first, (SettingsScreen) second);
            default: return Updates.j((Updates.Info) first, (MainActivity) second);
        }
    }
}
