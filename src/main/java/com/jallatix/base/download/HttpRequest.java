/*
 * Defines the base for requests that RequestQueue runs on pool threads. run() gets a configured
 * connection from the subclass and triggers the exchange with optional retries. It then turns the
 * outcome into listener callbacks. A 200 status yields a JSON object with "stateCode", an optional
 * "response" text and "responseHeaders". Other statuses go to onBadResponse, and exceptions reach
 * onError or deliverError with an "http:" code string. Subclasses must finish all setup, including
 * any body, inside createConnection, because run() only reads from the connection afterwards.
 */
package com.jallatix.base.download;

import android.text.TextUtils;

import com.jallatix.base.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest implements Runnable {
    protected UUID uuid;
    protected JSONObject params;
    protected String url = "";
    protected int priority;
    protected int timeoutMillis;
    protected String userAgent = "JallaTixSDK";
    protected JSONObject responseHeaders;
    /**
     * run() checks this before each attempt; an attempt already blocked in getResponseCode is not
     * interrupted.
     */
    protected boolean cancelled = false;
    /**
     * A value of -1 or any non-positive value means no pause between attempts. maxRetries 0 allows
     * a single attempt, and 2 allows up to three.
     */
    protected long retryInterval;
    protected int maxRetries = 0;
    protected boolean readBody;
    protected String charset;
    /**
     * RequestQueue reads this to choose a pool. Only typePriority selects the priority pool; the
     * default 0 and every other value go to the default pool.
     */
    protected int queueType;
    /**
     * This may be null; every callback then does nothing.
     */
    private DownloadCallback listener;

    public final class RequestCancelledException extends Exception {
    }

    protected HttpRequest(String url, JSONObject params, int priority, boolean isReadBody, int timeout, String charset) {
        this.url = url;
        this.params = params;
        this.priority = priority;
        this.readBody = isReadBody;
        // Seconds become milliseconds, so 5 turns into 5000.
        this.timeoutMillis = (int) (timeout * 1000L);
        uuid = UUID.randomUUID();
        retryInterval = -1;
        this.charset = charset;
    }

    public final void setListener(DownloadCallback listener) {
        this.listener = listener;
    }
    
    protected void onSuccess(JSONObject json) {
        if (listener != null) {
            listener.onSuccess(this, json);
        }
    }
    protected void onStatusError(int statusCode, HttpURLConnection conn) {
        if (listener != null) {
            listener.onBadResponse(this, statusCode, conn);
        }
    }
    protected void deliverError(Exception e, String statusCode) {
        if (listener != null) {
            listener.onFailure(this, e, statusCode);
        }
    }
    public final String getUrl() {
        return url;
    }
    public final int getPriority() {
        return priority;
    }
    /**
     * An IOException thrown here is reported through onError at once, with no retry.
     */
    protected abstract HttpURLConnection createConnection() throws IOException;
    protected abstract void onError(Exception e, String errorCode);
    @Override
    public void run() {
        HttpURLConnection conn = null;
        Exception exception = null;
        try {
            conn = createConnection();
        } catch (IOException e) {
            // The code is "http:" followed by the source position inside run() that a fresh stack
            // trace reports. Each failure site in run() therefore yields its own code.
            StackTraceElement[] es = new Throwable().getStackTrace();
            onError(e, new StringBuilder().append("http:").append(es[0].getLineNumber()).toString());
            return;
        }

        // Retry the request until it succeeds, is cancelled or runs out of retries.
        int attempts = 0;
        while (true) {
            boolean retry = false;
            if (cancelled) {
                exception = new RequestCancelledException();
                break;
            }
            exception = null;
            try {
                // This call sends the request and reads the status. The value is dropped because
                // handleResponse asks for it again once the exchange has finished.
                conn.getResponseCode();
                break;
            } catch (Exception e) {
                exception = e;
                retry = true;
            }
            // The pause also happens after the final failed attempt, and an interrupt during it is
            // swallowed.
            attempts++;
            if (retryInterval > 0L) {
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {}
            }
            if (attempts > maxRetries || !retry) {
                break;
            }
        }

        // Cancellation and exhausted retries both reach onError; only a completed exchange reaches
        // handleResponse.
        if (exception != null) {
            StackTraceElement[] es = new Throwable().getStackTrace();
            onError(exception, new StringBuilder().append("http:").append(es[0].getLineNumber()).toString());
        } else {
            handleResponse(conn);
        }
        try {
            // Getting the input stream of a failed or error response throws; the connection is
            // released either way.
            IoUtils.closeQuietly(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        conn.disconnect();
    }

    /**
     * The request goes to the shared queue, and the boolean from submit is not passed back to the
     * caller.
     */
    public final void enqueue() {
        RequestQueue.getInstance().submit(this);
    }

    /**
     * Keys that are null or have null values are skipped. In HttpURLConnection's header map, the
     * status line has a null key. Each value is stored as it comes from the map, usually a list of
     * strings. The field is replaced on each call.
     */
    protected final void putResponseHeaders(JSONObject json, Map<?, ?> map) throws JSONException {
        responseHeaders = new JSONObject();
        Set<?> set = map.keySet();
        for (Object key : set) {
            if (key != null && map.get(key) != null) {
                String keyStr = (String)key;
                responseHeaders.put(keyStr, map.get(key));
            }
        }
        json.put("responseHeaders", responseHeaders);
    }

    protected void handleResponse(HttpURLConnection conn) {
        JSONObject json = new JSONObject();
        if(conn != null){
            try {
                int statusCode = conn.getResponseCode();
                json.put("stateCode", statusCode);
                // Only 200 counts as success; any other code, including other 2xx codes, goes to
                // onStatusError.
                if (statusCode == 200) {
                    if (readBody) {
                        InputStream istream = conn.getInputStream();
                        byte[] buffer = new byte[4096];
                        int size = 0;
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        while ((size = istream.read(buffer)) != -1) {
                            // The body is decoded once it is whole, so no character is split.
                            body.write(buffer, 0, size);
                        }
                        istream.close();
                        // An empty body leaves "response" out of the JSON entirely, rather than
                        // storing an empty string.
                        String response = body.toString(charset);
                        if (!TextUtils.isEmpty(response)) {
                            json.put("response", response);
                        }
                    }
                    putResponseHeaders(json, conn.getHeaderFields());
                    onSuccess(json);
                } else {
                    onStatusError(statusCode, conn);
                }
            } catch (Exception e) {
                StackTraceElement[] es = new Throwable().getStackTrace();
                // This code also ends with the exception's text, unlike the codes built in run().
                deliverError(e, new StringBuilder().append("http:").append(es[0].getLineNumber()).append(":").append(e.toString())
                        .toString());
            }
        }
    }

    
}
