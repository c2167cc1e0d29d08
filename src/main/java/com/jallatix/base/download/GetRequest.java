/*
 * Builds the GET form of a request that HttpRequest runs. createConnection only configures the
 * connection and writes nothing. The exchange itself starts later, at the base class's first
 * getResponseCode call.
 */
package com.jallatix.base.download;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class GetRequest extends HttpRequest {
    /**
     * The timeout is given in seconds; the base constructor converts it to milliseconds.
     */
    public GetRequest(String url, JSONObject params, int priority, boolean isReadBody, int timeout, String charset) {
        super(url, params, priority, isReadBody, timeout, charset);
    }

    public GetRequest(String url) {
        // The defaults are priority 100, no body read, a 5-second timeout and UTF-8.
        this(url, null, 100, false, 5, "UTF-8");
    }

    public GetRequest(String url, boolean isReadBody) {
        this(url, null, 100, isReadBody, 5, "UTF-8");
    }

    @Override
    protected final void onError(Exception e, String errorCode) {
        deliverError(e, errorCode);
    }

    @Override
    public HttpURLConnection createConnection() throws IOException {
        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(timeoutMillis);
        conn.setDoInput(true);
        conn.setReadTimeout(timeoutMillis);
        if(!TextUtils.isEmpty(userAgent)) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.setDoOutput(false);
        // Each entry in params becomes a request header, not a query parameter. optString turns
        // non-string values into text, so {"X-Id": 7} sends the header X-Id: 7.
        if (params != null) {
            Iterator<?> iterator = params.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String value = params.optString(key);
                conn.setRequestProperty(key, value);
            }
        }
        return conn;
    }
}
