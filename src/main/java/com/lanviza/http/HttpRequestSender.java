package com.lanviza.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * Sends each request on a background thread and reports its outcome to a ResponseCallback
 * on the Looper of the thread that made the request (or on the background thread if it has none).
 */
public class HttpRequestSender {

    private static final int DEFAULT_TIMEOUT = 10000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "lanviza-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private int timeout = DEFAULT_TIMEOUT;

    /**
     * Connect and read timeout in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void get(String url, RequestParams params, ResponseCallback callback) {
        if (params != null) {
            String query = params.getParamString();
            if (query.length() > 0) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        }
        send("GET", url, null, null, callback);
    }

    public void post(String url, RequestParams params, ResponseCallback callback) {
        send("POST", url, params != null ? params.getEntity() : null, null, callback);
    }

    /**
     * Posts the entity as the body, with the given content type.
     */
    public void postEntity(Context context, String url, HttpEntity entity, String contentType, ResponseCallback callback) {
        send("POST", url, entity, contentType, callback);
    }

    /**
     * The entity is written by the real httpcore/httpclient code; the connection is the
     * platform's own, as the Apache connection classes clash with the copies Android keeps.
     */
    private void send(final String method, final String url, final HttpEntity entity, final String contentType, final ResponseCallback callback) {
        Looper looper = Looper.myLooper();
        final Handler handler = looper != null ? new Handler(looper) : null;
        final int timeout = this.timeout;

        deliver(handler, callback, new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String content = null;
                Throwable error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod(method);
                    if (entity != null) {
                        connection.setDoOutput(true);
                        Header type = entity.getContentType();
                        if (contentType != null || type != null) {
                            connection.setRequestProperty("Content-Type", contentType != null ? contentType : type.getValue());
                        }
                        if (entity.getContentLength() >= 0) {
                            connection.setFixedLengthStreamingMode(entity.getContentLength());
                        } else {
                            connection.setChunkedStreamingMode(0);
                        }
                        OutputStream out = connection.getOutputStream();
                        entity.writeTo(out);
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    content = in != null ? EntityUtils.toString(new InputStreamEntity(in), "UTF-8") : null;
                    if (status >= 300) {
                        error = new HttpResponseException(status, connection.getResponseMessage());
                    }
                } catch (Throwable e) {
                    error = e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                final String body = content;
                final Throwable failure = error;
                deliver(handler, callback, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (failure == null) {
                                callback.onSuccess(body);
                            } else {
                                callback.onFailure(failure, body);
                            }
                        } finally {
                            callback.onFinish();
                        }
                    }
                });
            }
        });
    }

    private static void deliver(Handler handler, ResponseCallback callback, Runnable step) {
        if (callback == null) {
            return;
        }
        if (handler != null) {
            handler.post(step);
        } else {
            step.run();
        }
    }
}
