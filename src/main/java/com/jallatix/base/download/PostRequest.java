/*
 * Builds the POST form of HttpRequest and writes the body inside createConnection. By the time
 * run() calls getResponseCode, the body has already been sent. A failure while writing therefore
 * surfaces as an IOException from createConnection and is reported through onError, without
 * retries.
 */
package com.jallatix.base.download;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class PostRequest extends HttpRequest {
    /**
     * This text is encoded with the request charset when written. When it is null or empty, no
     * body and no Content-Length are sent.
     */
    protected String body;

    private PostRequest(String url, JSONObject params, String body, int priority, boolean isReadBody, int timeout,
            String charset) {
        super(url, null, 400, isReadBody, 5, charset);
        this.body = body;
    }

    public PostRequest(String url, String body) {
        // With this form the response body is read by default; the three-argument form lets the
        // caller turn that off.
        this(url, null, body, 400, true, 5, "UTF-8");
    }

    public PostRequest(String url, String body, boolean isReadBody) {
        this(url, null, body, 400, isReadBody, 5, "UTF-8");
    }

    @Override
    protected final void onError(Exception e, String errorCode) {
        deliverError(e, errorCode);
    }

    @Override
    public final HttpURLConnection createConnection() throws IOException {
        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-type", "text/plain; charset=UTF-8");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        // Each params entry is sent as a request header, as in GetRequest.
        if (params != null) {
            Iterator<?> iterator = params.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String value = params.optString(key);
                conn.setRequestProperty(key, value);
            }
        }
        conn.setConnectTimeout(timeoutMillis);
        conn.setDoInput(true);
        conn.setReadTimeout(timeoutMillis);
        if(!TextUtils.isEmpty(userAgent)) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        if (!TextUtils.isEmpty(body)) {
            // If the charset name is unknown, getBytes throws before the try.
            // UnsupportedEncodingException is an IOException, so it propagates to run() and is
            // reported through onError.
            byte[] bytes = body.getBytes(charset);
            try {
                // Content-Length must be set before the output stream is opened, because headers
                // can no longer change after that.
                conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                conn.getOutputStream().write(bytes);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            } catch (UnsupportedEncodingException e) {
            }
        }
        return conn;
    }
}
