/*
 * Downloads a URI to a local file on the IntentService worker thread, one request at a time, and
 * reports each stage as a local broadcast. onHandleIntent reads the request extras and calls
 * downloadFile, which holds a Wi-Fi lock, sends DOWNLOADING and runs Downloader.download with a
 * DownloadProgressListener. That listener sends PROGRESS broadcasts and hands back the cancel
 * flag. Cancel intents are caught in onStartCommand on the main thread; they set the volatile
 * cancelled flags that the worker reads. Every broadcast copies the request intent's extras so
 * receivers can match it to their request.
 */
package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by a cancel request or onDestroy, and read on the worker thread
	 * after the download returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Together with timestamp, this is the current request's identity, which onStartCommand
	 * compares against cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Holds the running download's listener so that a cancel can flag it while the download is in
	 * progress.
	 */
	DownloadProgressListener listener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the destination file when a download finishes or an existing file is kept. Returns
	 * null for null inputs or after an IOException, which first sends ERROR. A filename that
	 * cannot be guessed throws to the caller.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if ((fromUri == null) || (toPath == null)) return null;
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// With overwrite false and the file present, nothing is downloaded and no DOWNLOADING is
		// sent, yet the caller still broadcasts DOWNLOADED.
		if (overwrite || !toFile.exists()) {
			final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (lock != null) {
					// Without reference counting, the single release in the finally block frees
					// the lock.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String toPathFinal = toFile.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
				intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", toPathFinal);
				broadcastManager.sendBroadcast(intent);
				listener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
				// Blocks until the download ends or the listener reports a cancel; the caller
				// checks cancelled before treating the returned file as complete.
				Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), sourceIntent);
			} finally {
				// This runs on every exit path, including the successful return.
				if (lock != null) {
					if (lock.isHeld()) {
						lock.release();
					}
				}
			}
			return null;
		}
		return toFile;
	}

	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
		intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
		intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent reaches onHandleIntent, because every broadcast method depends
		// on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flags the listener, so a running download stops at its next progress callback.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
		// A missing timestamp reads as 0, which turns off the age check in onStartCommand.
		timestamp = intent.getLongExtra("com.mivorio.dev127586.app1073609.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev127586.app1073609.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev127586.app1073609.extra.OVERWRITE", true);
		if ((fromUri != null) && (toPath != null)) {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before DOWNLOADED so that a cancelled download is reported only as
			// cancelled.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			if (downloadedFile != null) {
				String fromUriFinal = fromUri;
				String toPathFinal = downloadedFile.getAbsolutePath();
				Intent i = new Intent();
				i.setAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.DOWNLOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) i.putExtras(intent.getExtras());
				i.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", fromUriFinal);
				i.putExtra("com.mivorio.dev127586.app1073609.extra.TO_PATH", toPathFinal);
				broadcastManager.sendBroadcast(i);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel intents are handled here on the main thread instead of being queued, because the
		// worker thread is busy with the current download.
		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev127586.app1073609.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev127586.app1073609.extra.TIMESTAMP", 0);
				// A cancel request older than the current download is ignored
				boolean timestampOk = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
				// A null URI cancels whatever is running. Otherwise the URI must be non-empty and
				// equal to the current one, and the timestamp must pass: a cancel stamped 100
				// against a download stamped 200 is ignored, while 0 on either side always passes.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampOk)) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
				// The cancel intent is not passed to super, so it never reaches onHandleIntent.
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Connects Downloader callbacks to PROGRESS broadcasts, and to cancellation through a flag the
	 * service sets from another thread.
	 */
	final class DownloadProgressListener implements Downloader.ProgressListener {
		volatile boolean cancelled;
		private Intent sourceIntent;
		private String fromUri;
		private long totalBytes;
		
		DownloadProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}
		
		@Override
		public final int getBufferSize() {
			// Returns 5% of the total with a floor of 2 MiB. For example, 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 gives 500,000 and is raised to 2,097,152; before
			// setTotalBytes is called, the result is 2 MiB.
			return Math.max((int) (totalBytes * 0.05D), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No progress is broadcast once the download is cancelled, and the flag itself is
			// returned to Downloader.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * Sends the source intent's extras together with the URI, the bytes received so far and the
	 * total.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev127586.app1073609.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
		intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev127586.app1073609.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev127586.app1073609.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
}
