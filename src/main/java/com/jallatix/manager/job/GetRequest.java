package com.jallatix.manager.job;

import com.jallatix.base.file.FileUtils;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.manager.cache2.AppStorage;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A tracking GET. With saveOnFailure, a request that cannot reach its server is saved as a
 * _get.dat file in the track folder, which CachedRequestTask sends again.
 */
final class GetRequest extends com.jallatix.base.download.GetRequest {
	private final boolean saveOnFailure;

	GetRequest(String url, int retries, boolean saveOnFailure) {
		this(url, retries, saveOnFailure, false);
	}

	GetRequest(String url, int retries, boolean saveOnFailure, boolean readBody) {
		super(url, readBody);
		// maxRetries is inherited from the base request.
		this.maxRetries = retries;
		this.saveOnFailure = saveOnFailure;
	}

	@Override
	protected void deliverError(Exception e, String statusCode) {
		if (saveOnFailure) {
			// Only the URL is saved; the file's content is the URL itself.
			saveForResend(url, "_get.dat");
		}
		super.deliverError(e, statusCode);
	}

	static void saveForResend(String content, String suffix) {
		try {
			// A random UUID name means saved requests never overwrite each other. A write failure
			// is only logged, and the error still reaches super.
			FileUtils.writeFile(new File(AppStorage.getInstance().getTrackDir(), UUID.randomUUID() + suffix), content, false);
		} catch (IOException e) {
			ErrorLogger.log(GetRequest.class, e);
		}
	}
}
