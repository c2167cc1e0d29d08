/*
 * Downloads a set of URLs to local files as one batch and reports the outcome through
 * BatchListener. Each constructor builds FileDownloadTask objects, start() gives every task the
 * shared callback and enqueues it, and the callback counts successes in completedCount until the
 * count equals the number of tasks, then calls onComplete. A task that is not forced and whose
 * target file already exists skips the network. Otherwise it writes the body to its own temporary
 * file, checks the optional MD5 and signature hash, and renames the temporary file onto the
 * target. The callback turns onFailure and onBadResponse into onError, and neither advances the
 * count.
 */
package com.jallatix.base.download;

import android.text.TextUtils;

import com.jallatix.base.IoUtils;
import com.jallatix.base.file.FileUtils;
import com.jallatix.base.security.DigestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 下载队列
 */
public final class DownloadBatch {
	private ArrayList<FileDownloadTask> tasks; /* 下载任务 */
	private BatchListener listener; /* 下载队列监听器 */
	/**
	 * Raised only from the callback's success path and compared against tasks.size() to detect the
	 * end of the batch.
	 */
	private int completedCount; /* 完成个数 */

	/**
	 * Pairs paths and output files by index. When the two list sizes differ the batch stays empty,
	 * so start() enqueues nothing and onComplete is never called.
	 */
	public DownloadBatch(ArrayList<String> paths, ArrayList<String> outputFiles) {
		this.tasks = new ArrayList<FileDownloadTask>();
		this.completedCount = 0;
		if (paths.size() != outputFiles.size()) {
			return;
		}
		for (int i = 0; i < paths.size(); i++) {
			FileDownloadTask task = new FileDownloadTask(paths.get(i), outputFiles.get(i));
			this.tasks.add(task);
		}
	}

	/**
	 * 构造函数
	 */
	public DownloadBatch() {
		this.tasks = new ArrayList<FileDownloadTask>();
		this.completedCount = 0;
	}

	public DownloadBatch(String path, String outputFile) {
		this.tasks = new ArrayList<FileDownloadTask>();
		this.completedCount = 0;

		FileDownloadTask task = new FileDownloadTask(path, outputFile);
		this.tasks.add(task);
	}

	public final void setListener(BatchListener listener) {
		this.listener = listener;
	}

	/**
	 * 启动所有下载任务
	 */
	public final void start() {
		// Every task gets the same callback before it is enqueued, so all results land in this
		// batch's counter.
		for (int i = 0; i < this.tasks.size(); i++) {
			FileDownloadTask task = this.tasks.get(i);
			task.setListener(callback);
			task.enqueue();
		}
	}

	/**
	 * One instance is shared by all tasks of this batch. As a field initialiser it is set before
	 * any constructor body runs, so start() never hands a task a null callback.
	 */
	private DownloadCallback callback = new DownloadCallback() {

		@Override
		public final void onSuccess(HttpRequest request, JSONObject response) {
			// Only successes advance the count.
			this.countup();
		}

		@Override
		public final void onFailure(HttpRequest request, Exception exception, String response) {
			if (DownloadBatch.this.listener != null) {
				// The message is the exception text (empty when it has none), a colon, then the
				// response text; a message "timeout" with a null response gives "timeout:null".
				DownloadBatch.this.listener.onError((TextUtils.isEmpty(exception.getMessage()) ? "" : exception.getMessage()) + ":" + response, request.getUrl());
			}
		}

		@Override
		public final void onBadResponse(HttpRequest request, int statusCode, HttpURLConnection urlConnection) {
			if (DownloadBatch.this.listener != null) {
				// Sends the HTTP status as text, such as "404", together with the request URL.
				DownloadBatch.this.listener.onError(statusCode + "", request.getUrl());
			}
		}

		// onComplete is called when the count reaches the number of tasks, so one failed task
		// keeps it from ever firing.
		private void countup() {
			DownloadBatch.this.completedCount += 1;
			if (DownloadBatch.this.completedCount == DownloadBatch.this.tasks.size()) {
				if (DownloadBatch.this.listener != null) {
					DownloadBatch.this.listener.onComplete();
				}
			}
		}
	};

	/**
	 * 提供给应用层的回调接口
	 */
	public interface BatchListener {
		/**
		 * @param errorMsg 错误信息
		 * @param url 下载地址
		 */
		void onError(String errorMsg, String url);

		void onComplete();
	}
	
	/**
	 * One GET download to a target file; run() decides between the cached file and the network,
	 * and handleResponse() writes, checks and moves the result.
	 */
	public final class FileDownloadTask extends GetRequest {
		/** 下载文件 */
		protected File targetFile;
		/** 临时下载文件 */
		protected File tempFile;
		/** 解压模式 0：不解压 */
		protected int unzipMode;
		/** 是否断点续传 */
		protected boolean resumeRequested;
		/** 是否忽略检测是否文件已经存在 */
		protected boolean forceDownload;
		/** 传入文件散列值 */
		protected String expectedHash;
		/** 传入文件校验值 */
		protected int expectedChecksum;

		/**
		 * Plain download with no hash check; an existing target file is reused instead of
		 * downloaded again.
		 */
		public FileDownloadTask(String path, String outputFile) {
			this(path, null, outputFile, 300, false, 5, 0, null, "UTF-8", false, 0);
		}

		/**
		 * Verified download that is always forced, so an existing target is replaced. A checksum
		 * of 0 turns the signature check off, so that check only runs when signcheck is true.
		 */
		public FileDownloadTask(String path, String outputFile, String md5, boolean signcheck, int crc) {
			this(path, null, outputFile, 300, false, 5, 0, md5, "UTF-8", true, signcheck ? crc : 0);
		}

		private FileDownloadTask(String urlString, JSONObject requestBody, String outputFileString, int timeout, boolean gzipEnabled, int receiveBufferSize, int sendBufferSize,
				String md5, String charset, boolean forceDownload, int crc) {
            super(urlString, null, 300, false, 5, charset);
	        this.unzipMode = 0;
			this.targetFile = new File(outputFileString);
			// Each task has its own temporary file: ads that share a template download it at once.
			this.tempFile = new File(targetFile.getParent(), targetFile.getName() + "." + uuid + ".tmp");
			this.expectedHash = md5;
			this.expectedChecksum = crc;
			this.forceDownload = forceDownload;
			// The target's folder is created up front because the temporary file lives beside the
			// target.
			if (!this.targetFile.getParentFile().exists()) {
				this.targetFile.getParentFile().mkdirs();
			}
		}

		@Override
		public final HttpURLConnection createConnection() throws IOException {
			// Removes any temporary file left by an earlier attempt and clears resumeRequested, so
			// every response is written from byte zero.
			HttpURLConnection conn = super.createConnection();

			if (tempFile.exists()) {
				tempFile.delete();
			}

			this.resumeRequested = false;

			return conn;
		}

		@Override
		public final void run() {
			// Unless forced, an existing target counts as a cache hit. Its modification time is
			// refreshed and success is reported with stateCode 200, without opening a connection.
			if (!this.forceDownload && this.targetFile.exists()) {
				this.targetFile.setLastModified(System.currentTimeMillis());

				JSONObject jsonResponse = new JSONObject();
				try {
					jsonResponse.put("stateCode", HttpURLConnection.HTTP_OK);

					// readBody comes from the superclass; when it is set, the cached file contents
					// go in as the response. A failure while building the JSON is swallowed and
					// success is still reported.
					if (readBody) {
						jsonResponse.put("response", FileUtils.readFile(this.targetFile));
					}
				} catch (Exception exception2) {
				}

				onSuccess(jsonResponse);

				return;
			}

			super.run();
		}

		@Override
		public final void handleResponse(HttpURLConnection urlConnection) {
			OutputStream outputStream = null;
			InputStream inputStream;
			Exception actualException = null;
			JSONObject jsonResponse = new JSONObject();
			boolean downloadOK = false;

			// The do-while(false) lets each failure break out to the shared code below, which
			// deletes the temporary file and delivers the error.
			do {
				// A null connection leaves actualException null, so the error is delivered without
				// an exception.
				if (urlConnection == null) {
					break;
				}

				try {
					int statusCode = urlConnection.getResponseCode();

					// A non-200 status goes to onStatusError and returns at once, skipping the
					// temporary-file deletion and error delivery below; the finally block still
					// closes the stream.
					if (statusCode != HttpURLConnection.HTTP_OK) {
						this.onStatusError(statusCode, urlConnection);
						return;
					}

					inputStream = urlConnection.getInputStream();
					jsonResponse.put("stateCode", statusCode);

					if (!this.tempFile.getParentFile().exists()) {
						this.tempFile.getParentFile().mkdirs();
					}

					if (!this.tempFile.exists()) {
						this.tempFile.createNewFile();
					}

					// 客户端请求支持断点续传，服务端并未支持，则需要删除已下载的部分重新下载
					if (resumeRequested) {
						if (statusCode != 206) {
							this.tempFile.delete();
							this.tempFile.createNewFile();
						}
					}

					// 保存文件
					outputStream = new FileOutputStream(tempFile);
					final int BUFFER_SIZE = 4096;
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead = -1;
					final StringBuilder bodyBuilder = new StringBuilder();
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}

					outputStream.flush();

					// 校验通过后将临时文件改名为目标文件
					boolean renamed = false;
					// With no expected hash the file is accepted as downloaded. With one, the MD5
					// must match ignoring case and, when expectedChecksum is non-zero, the
					// signature hash must also equal it. Only then is the old target deleted and
					// the temporary file renamed onto it.
					if (!TextUtils.isEmpty(this.expectedHash)) {
						String md5 = DigestUtil.getFileMd5(this.tempFile.getAbsolutePath());

						if (this.expectedHash.equalsIgnoreCase(md5)) {
							if (this.expectedChecksum != 0) {
								if (DigestUtil.getSignatureHash(this.tempFile.getAbsolutePath()) == this.expectedChecksum) {
									this.targetFile.delete();
									boolean renameResult = this.tempFile.renameTo(this.targetFile);
									renamed = renameResult;
								}
							}
							else {
								boolean renameResult;
								this.targetFile.delete();
								renameResult = this.tempFile.renameTo(this.targetFile);
								renamed = renameResult;
							}
						}
					}
					else {
						boolean renameResult;
						this.targetFile.delete();
						renameResult = this.tempFile.renameTo(this.targetFile);
						renamed = renameResult;
					}

					// A failed check or a failed rename ends up here. The thrown exception is
					// caught below as actualException, so the temporary file is deleted and the
					// error delivered.
					if (renamed == false) {
						jsonResponse.put("stateCode", HttpURLConnection.HTTP_BAD_REQUEST);

						throw new RuntimeException("download file fail");
					}

					// The constructor sets unzipMode to 0; mode 1 extracts the downloaded archive
					// into the target's own folder.
					if (this.unzipMode == 1) {
						FileUtils.unzip(this.targetFile, this.targetFile.getParentFile());
					}

					if (readBody && statusCode == HttpURLConnection.HTTP_OK) {
						jsonResponse.put("response", bodyBuilder);
					}

					this.putResponseHeaders(jsonResponse, urlConnection.getHeaderFields());
					downloadOK = true;
				}
				catch (Exception exception) {
					actualException = exception;
					break;
				}
				finally {
					// Runs on every exit from the try, including the early return for a bad
					// status.
					IoUtils.closeQuietly(outputStream);
				}
			}
			while (false);

			if (downloadOK == false) {
				this.tempFile.delete();
			}

			if (downloadOK) {
				this.onSuccess(jsonResponse);
			}
			else {
				// The tag carries the source line where this Throwable is created, read from the
				// top stack frame, which is handleResponse itself.
				StackTraceElement[] traces = new Throwable().getStackTrace();
				this.deliverError(actualException, "resource:" + traces[0].getLineNumber());
			}
		}

	}

}
