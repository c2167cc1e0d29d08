package com.jallatix.manager.job;

import com.jallatix.base.download.DownloadCallback;
import com.jallatix.manager.BaseManager;

public final class RequestManager extends BaseManager {

    private static RequestManager instance = null;
    private static final Object lock = new Object();

    private RequestManager() {
        super();
    }

    /**
     * Double-checked creation under lock; instance is not volatile, so this relies on the lock for
     * the first creation.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected void reset() {
    }

    /**
     * Static and public, so any caller may read or reset it.
     */
    public static long lastSent = 0L;

    /**
     * Sends a GET request; the callback is not attached.
     */
    public static void enqueue(String url,
            DownloadCallback back, boolean useAndroidId) {
        final GetRequest request = new GetRequest(url,
                1, useAndroidId);
        request.enqueue();
    }

    /**
     * Sends a flagged GET request with the given callback, if any.
     */
    public static void enqueueFlagged(String url
            , DownloadCallback callback, boolean useAndroidId
            , boolean readOnly) {
        // useAndroidId and readOnly are not passed on; the request is always built with false and
        // true.
        final GetRequest request = new GetRequest(url,
                1, false, true);
        if (callback != null)
            request.setListener(callback);
        request.enqueue();
    }

    /**
     * Sends a POST request with the given content and callback, if any.
     */
    public static void post(String url, String postContent,
            DownloadCallback callback, int time, boolean revise) {
        // revise is ignored and the request is built with false.
        final PostRequest request = new PostRequest(url, postContent,
                time, false);
        if (callback != null)
            request.setListener(callback);
        request.enqueue();
    }

    /**
     * Sends a GET request with the given callback, if any.
     */
    public static void enqueueRetry(String url, DownloadCallback callback,
            int time, boolean useSimpleUrl) {
        // useSimpleUrl is ignored; time is passed through as given.
        final GetRequest request = new GetRequest(url,
                time, false);
        if (callback != null)
            request.setListener(callback);
        request.enqueue();
    }
}
