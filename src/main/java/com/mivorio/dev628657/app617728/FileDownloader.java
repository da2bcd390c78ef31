/*
 * Runs queued download requests one at a time on the service's worker thread and reports each
 * stage as a local broadcast. onStartCommand checks CANCEL intents as soon as they arrive, before
 * the queue, and raises volatile flags that the running download reads through ProgressReporter.
 * onHandleIntent reads the request extras and calls downloadFile. downloadFile resolves the target
 * file, holds a Wi-Fi lock and streams through DownloadHelper. onHandleIntent then broadcasts
 * either CANCELLED or DOWNLOADED. Each broadcast copies the request's extras first, then sets its
 * own keys, so those keys replace any same-named extras from the caller.
 */
package com.mivorio.dev628657.app617728;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*
* Intent extras:
* <ul>
* <li>FROM_URI           - the String URL of the file we wish to download</li>
* <li>TIMESTAMP          - download request timestamp</li>
* <li>TO_PATH            - String path to download to, including filename (i.e. /mnt/sdcard/Android/data/com.example.app/files/8348.tmp) or directory (i.e. /mnt/sdcard/Android/data/com.example.app/files/)</li>
* <li>ACCEPT_HEADER      - ('Accept' header, for HTTP requests)</li>
* <li>UNACCEPTABLE_MIME_TYPES - String ArrayList of MIME types (i.e. text/html) which are considered an error</li>
* <li>OVERWRITE          - boolean indicating whether or not to overwrite. (Default: true)</li>
* </ul>
 *
 * Downloads will broadcast events using a LocalBroadcastManager.
 * Extras listed above (EXTRA_FROM_URI, EXTRA_TO_PATH, etc) will be passed through to any broadcast.
*/
public class FileDownloader extends IntentService {

	/**
	 * The URI and timestamp of the request now running, which onStartCommand compares against when
	 * a CANCEL arrives. They are volatile because they are written on the worker thread and read
	 * on the main thread.
	 */
	private volatile long currentTimestamp;
	private volatile String currentUri;
	/**
	 * Set by CANCEL or onDestroy, and checked by onHandleIntent after downloadFile returns to
	 * choose between a CANCELLED and a DOWNLOADED broadcast.
	 */
	private volatile boolean cancelled;
	volatile ProgressReporter progressListener;
	LocalBroadcastManager broadcastManager;

	/**
	 * Callback passed to DownloadHelper.download for one download; it carries that download's own
	 * cancel flag.
	 */
	final class ProgressReporter implements DownloadHelper.DownloadCallback {
		private String uri;
		private long totalBytes;
		private Intent extras;
		volatile boolean cancelled;

		ProgressReporter(final String uri, Intent extras) {
			this.uri = uri;
			this.extras = extras;
		}

		@Override
		public final boolean isCancelled(long currentBytes) {
			if(!cancelled) {
				FileDownloader.this.sendProgress(uri, currentBytes, totalBytes, extras);
			}
			return cancelled;
		}

		// 5% of the total size, but at least 2 MiB
		@Override
		public final int getBufferSize() {
			// Example: a 100 MiB total gives 5242880 bytes (5 MiB); a 10 MB total gives 524288, so
			// 2097152 wins; an unset total of 0 also yields 2097152.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalLength) {
			totalBytes = totalLength;
		}
	}

	/**
	 * Downloads a file.
	 * @return The downloaded file, or null on failure.
	 */
	@SuppressLint("Wakelock")
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent extras) {
		File to = null;

		if (fromUri == null || toPath == null) {
			return null;
		}

		to = new File(toPath);
		// isDirectory is true only for an existing directory, so a path that does not exist yet is
		// used as the file name itself.
		if(to.isDirectory()) {
			// determine the output file from the url and the toPath
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null) {
				// Thrown outside the IOException handler below, so it leaves the method without an
				// ERROR broadcast.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				to = new File(to, filename);
			}
		}

		// An existing file is returned as if freshly downloaded, so the caller still sends
		// DOWNLOADED for it.
		if(!overwrite) {
			if(to.exists()) {
				return to;
			}
		}

		boolean success = false;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if(wifiLock != null) {
				// Without reference counting, one release frees the lock however many times it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String absoluteFilename = to.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if(extras != null) {
				intent.putExtras(extras.getExtras());
			}
			intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", absoluteFilename);

			broadcastManager.sendBroadcast(intent);

			// The listener is published to the field before the transfer starts, so a CANCEL or
			// onDestroy arriving mid-transfer can set its flag.
			progressListener = new ProgressReporter(fromUri, new Intent(extras));
			ProgressReporter listener = progressListener;
			try {
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				// DownloadHelper receives the Accept header plus two millisecond timeouts, 30000
				// and 60000.
				HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if(conn != null) {
					if (unacceptableMimeTypes != null && DownloadHelper.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
						throw new FileNotFoundException("Unacceptable content-type.");
					} else {
						DownloadHelper.download(conn, to, listener);
					}
				}
				success = true;
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), extras);
			}
		} finally {
			// Runs even when an exception escapes, so the lock is not left held.
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return success?to:null;
	}

	private void sendProgress(final String fromUri, final long bytesDownloaded, final long totalBytes, final Intent extras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(extras != null) {
			intent.putExtras(extras.getExtras());
		}
		intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev628657.app617728.extra.PROGRESS_BYTES", bytesDownloaded);
		intent.putExtra("com.mivorio.dev628657.app617728.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(final String fromUri, final String errorMessage, final Intent extras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(extras != null) {
			intent.putExtras(extras.getExtras());
		}
		intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev628657.app617728.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelled(final String fromUri, final Intent extras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(extras != null) {
			intent.putExtras(extras.getExtras());
		}
		intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if(progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; queued here, it is no download.
		if ("com.mivorio.dev628657.app617728.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
		// Stored before validation, so the error broadcast below may carry a null URI.
		currentUri = fromUri;
		currentTimestamp = intent.getLongExtra("com.mivorio.dev628657.app617728.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628657.app617728.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628657.app617728.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		if(cancelled) {
			sendCancelled(currentUri, intent);
		} else {
			// A null file without cancellation already had its ERROR broadcast in downloadFile.
			if (file != null) {
				sendComplete(currentUri, file.getAbsolutePath(), intent);
			}
		}
	}

	private void sendComplete(final String currentUri, final String path, final Intent extras) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628657.app617728.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(extras != null) {
			intent.putExtras(extras.getExtras());
		}
		intent.putExtra("com.mivorio.dev628657.app617728.extra.FROM_URI", currentUri);
		intent.putExtra("com.mivorio.dev628657.app617728.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals("com.mivorio.dev628657.app617728.FileDownloader.action.CANCEL")) {
					String cancelUri = intent.getStringExtra("com.mivorio.dev628657.app617728.extra.FROM_URI");
					long cancelTimestamp = intent.getLongExtra("com.mivorio.dev628657.app617728.extra.TIMESTAMP", 0);
					// A zero timestamp on either side matches anything; otherwise only a cancel
					// stamped at or after the current request counts. Example: current 1000,
					// cancel 900 gives false, so an older cancel leaves a newer download running.
					boolean cancelCurrent = cancelTimestamp == 0 || currentTimestamp == 0 || cancelTimestamp >= currentTimestamp;
					// if from uri is null, cancel all.
					// if from uri has something (can't be empty - can't download nothing!) and it is equals to the current, cancel current
					boolean cancel = cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && cancelCurrent);
					if(cancel) {
						// Both flags are set: the listener's flag halts the transfer loop, and the
						// service's flag makes onHandleIntent report CANCELLED.
						cancelled = true;
						if(progressListener != null) {
							progressListener.cancelled = true;
						}
						sendCancelled(currentUri, intent);
						stopSelf();
					}
				}
			}
		}
		// IntentService queues every intent, including CANCEL, for onHandleIntent, which skips CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
