package com.sysano.app;

/** Runnable calling a no-argument static member of {@link HostService}, {@link MainActivity} or
 *  {@link Updates}, chosen by {@code variant}. */
public final class ServiceActionTask implements Runnable {
    public final int variant;

    public ServiceActionTask(int variant) {
        this.variant = variant;
    }

    @Override
    public final void run() {
        // Variants 0 to 5 each map to one call below; 6 and any other value, negative included,
        // run Updates.tickScheduled. Renumbering changes what existing callers trigger.
        switch (variant) {
            case 0: HostService.stopHostOnStop(); return;
            case 1: HostService.stopHostOnDestroy(); return;
            case 2: MainActivity.runQueuedWork(); return;
            case 3: MainActivity.runDeferredWork(); return;
            case 4: Updates.runCheck(); return;
            case 5: Updates.tickForced(); return;
            default: Updates.tickScheduled(); return;
        }
    }
}
