/*
 * Passes each native transfer progress report on to a Kotlin function as (done, total).
 */
package com.sysano.app;

import sysano.TransferListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ShareTransferListener implements TransferListener {
	final Function2<? super Long, ? super Long, Unit> progress;
	public ShareTransferListener(Function2<? super Long, ? super Long, Unit> progress) { this.progress = progress; }
	@Override public void onProgress(long done, long total) { progress.invoke(done, total); }
}
