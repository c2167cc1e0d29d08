package com.jallatix.manager.job;

/**
 * A tracking POST. With saveOnFailure, a body that cannot reach its server is saved as a
 * _post.dat file in the track folder, which CachedRequestTask posts again.
 */
final class PostRequest extends com.jallatix.base.download.PostRequest {
	private final boolean saveOnFailure;

	PostRequest(String url, String body, int retries, boolean saveOnFailure) {
		super(url, body);
		this.maxRetries = retries;
		this.saveOnFailure = saveOnFailure;
	}

	@Override
	protected void deliverError(Exception e, String statusCode) {
		if (saveOnFailure) {
			// Only the body is saved; the file does not hold the URL.
			GetRequest.saveForResend(body, "_post.dat");
		}
		super.deliverError(e, statusCode);
	}
}
