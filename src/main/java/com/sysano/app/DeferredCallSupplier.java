/*
 * Captures two untyped arguments and defers one of seven static calls until a() runs, returning
 * that call's result. Each variant expects a fixed pair of types, and only the casts in a() check
 * them, so a mismatched pair raises ClassCastException when invoked, not when built.
 */
package com.sysano.app;

/**
 * {@link h4.a_2} holding two captured values and passing them to a static member chosen by
 * {@code variant} when {@link #a()} is called.
 */
public final class DeferredCallSupplier implements h4.a_2 {
    public final Object argA;
    public final Object argB;
    public final int variant;

    public DeferredCallSupplier(Object o, Object s, int variant) {
        this.variant = variant;
        this.argA = o;
        this.argB = s;
    }

    @Override
    public final Object a() {
        // Argument order differs by variant: for 2 to 4 the screen or activity comes first, for 1
        // and 5 it comes second; 6 and any unknown value open update info.
        switch (variant) {
            case 0: return com.sysano.app.AddItemSheet.onOpenDevTabClicked((t1.e_2) argA,(com.sysano.app.AddItemSheet) argB);
            case 1: return com.sysano.app.FolderScreen.reloadFolderIfIdle((com.sysano.app.RemoteShares.Folder) argA,(com.sysano.app.FolderScreen) argB);
            case 2: return com.sysano.app.InboxScreen.openFileMenu((com.sysano.app.InboxScreen) argA,(java.io.File) argB);
            case 3: return com.sysano.app.MsgViews.sendMsgAction((com.sysano.app.MainActivity) argA,(com.sysano.app.Msg) argB);
            case 4: return com.sysano.app.SettingsScreen.copyPeerId((com.sysano.app.SettingsScreen) argA,(String) argB);
            case 5: return com.sysano.app.SettingsScreen.saveRelays((android.widget.EditText) argA,(com.sysano.app.SettingsScreen) argB);
            default: return com.sysano.app.Updates.openUpdateInfo((com.sysano.app.Updates.Info) argA,(com.sysano.app.MainActivity) argB);
        }
    }
}
