package com.sysano.app;

import sysano.TransferListener;

import h4.p_2;

/**
 * Forwards native transfer progress, as done and total counts, to the given callback.
 */
public final class ShareTransferListener implements TransferListener {
	final p_2 progress;
	public ShareTransferListener(p_2 progress) { this.progress = progress; }
	@Override public void onProgress(long done, long total) { progress.b(done, total); }
}
