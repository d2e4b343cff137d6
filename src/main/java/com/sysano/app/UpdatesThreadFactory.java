/*
 * Stateless ThreadFactory that leaves creating and configuring each thread to
 * Updates.newUpdatesThread, for use by an executor.
 */
package com.sysano.app;

import java.util.concurrent.ThreadFactory;

/** Thread factory delegating to {@link Updates#newUpdatesThread}. */
public final class UpdatesThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return com.sysano.app.Updates.newUpdatesThread(r);
    }
}
