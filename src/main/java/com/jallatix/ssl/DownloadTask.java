package com.jallatix.ssl;

import com.jallatix.base.IoUtils;
import com.jallatix.base.download.GetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * One app download: streams the file to its path, reporting status, progress and the outcome to
 * its DownloadListener.
 */
public final class DownloadTask extends GetRequest {
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_FAILED = 3;

	private final long id;
	private final String path;
	private final String packageName;
	private final String appName;
	private DownloadListener listener;
	/**
	 * Volatile because other threads read the status while the download thread writes it.
	 */
	private volatile int status = STATUS_WAITING;

	public DownloadTask(long id, String url, String path, String packageName, String appName) {
		super(url, null, 200, false, 30, "UTF-8");
		this.id = id;
		this.path = path;
		this.packageName = packageName;
		this.appName = appName;
	}

	public final long getId() {
		return id;
	}

	public final String getPath() {
		return path;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getAppName() {
		return appName;
	}

	public final int getStatus() {
		return status;
	}

	public final void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public final void start() {
		status = STATUS_DOWNLOADING;
		// The listener must be set before start. onStatus fires before the request is queued.
		listener.onStatus(this, status);
		enqueue();
	}

	@Override
	protected final void handleResponse(HttpURLConnection conn) {
		File target = new File(path);
		// Writing to .tmp and renaming means a partial file never sits at path, where
		// PackageHelper would count it as downloaded.
		File temp = new File(path + ".tmp");
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				fail();
				return;
			}
			temp.getParentFile().mkdirs();
			// -1 when the length is unknown. Progress then stays at 0 and no progress events fire.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				// For example, 4096 of 8192 bytes gives 50. Events fire only when the percent
				// rises, so there are at most 100.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (percent > lastPercent) {
					lastPercent = percent;
					listener.onProgress(percent, this);
				}
			}
			IoUtils.closeQuietly(out);
			out = null;
			// An earlier file is removed first so the rename can take its place.
			target.delete();
			if (!temp.renameTo(target)) {
				fail();
				return;
			}
			status = STATUS_DONE;
			listener.onSuccess(this);
		} catch (Exception e) {
			// Only the error path deletes the temp file. A non-200 answer returns before the temp
			// file is created.
			temp.delete();
			fail();
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	@Override
	protected final void deliverError(Exception e, String code) {
		fail();
	}

	private void fail() {
		status = STATUS_FAILED;
		listener.onFailure(this);
	}
}
