/*
 * Runnable with no captured object: the selector alone picks a no-argument static method on
 * HostService, MainActivity or Updates, and selectors from 6 up or below 0 run Updates.a.
 */
package com.sysano.app;

public final class StaticRunnable implements Runnable {
    public final int kind;

    public StaticRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: HostService.c(); return;
            case 1: HostService.a(); return;
            case 2: MainActivity.h(); return;
            case 3: MainActivity.Z(); return;
            case 4: Updates.c(); return;
            case 5: Updates.m(); return;
            default: Updates.a(); return;
        }
    }
}
