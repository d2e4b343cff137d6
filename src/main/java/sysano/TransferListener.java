/*
 * Progress callback receiving done and total counts from shareDownload and shareUpload.
 */
package sysano;

public interface TransferListener {
	void onProgress(long done, long total);
}
