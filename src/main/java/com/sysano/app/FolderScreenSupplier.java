package com.sysano.app;

/**
 * Runs one FolderScreen action on the bound screen. Both fields are final, so an instance always
 * runs the same action.
 */
public final class FolderScreenSupplier implements h4.a_2 {

    // Selects which folder action runs
    public final int kind;

    public final FolderScreen screen;

    public FolderScreenSupplier(FolderScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                return FolderScreen.uploadFromActions(screen);
            case 1:
                return FolderScreen.openSortDialog(screen);
            case 2:
                return FolderScreen.openSearchDialog(screen);
            case 3:
                return FolderScreen.openMkdirDialog(screen);
            case 4:
                return FolderScreen.clearSearchQuery(screen);
            case 5:
                return FolderScreen.refreshFolder(screen);
            // Kind 6 and any value outside 0-5 pick the upload action.
            default:
                return FolderScreen.pickUploadAction(screen);
        }
    }
}
