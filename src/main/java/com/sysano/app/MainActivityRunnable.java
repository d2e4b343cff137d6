/*
 * Runnable bound to a MainActivity and a selector; run passes the activity to one static method
 * chosen by the selector. That is HostBridge.a for 0, a MainActivity method for 1 to 8, and
 * MainActivity.D for 9 or any value outside 0 to 8.
 */
package com.sysano.app;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: HostBridge.a(activity); return;
            case 1: MainActivity.Y(activity); return;
            case 2: MainActivity.n(activity); return;
            case 3: MainActivity.x(activity); return;
            case 4: MainActivity.T(activity); return;
            case 5: MainActivity.V(activity); return;
            case 6: MainActivity.f(activity); return;
            case 7: MainActivity.m(activity); return;
            case 8: MainActivity.p(activity); return;
            default: MainActivity.D(activity); return;
        }
    }
}
