package com.lanviza.http;

/**
 * Receives the outcome of one request: onStart, then onSuccess or onFailure, then onFinish, which
 * always runs. Callbacks arrive on the Looper of the thread that made the request, or on the
 * request's own thread when that thread has none. Subclasses override the steps under the names
 * they use: onSendStarted, onSending; onResponse, onMessage, onSendSucceeded; onError, onSendFailed; onComplete.
 */
public class ResponseCallback {

    public void onStart() {
        onSendStarted();
    }

    public void onSendStarted() {
        onSending();
    }

    public void onSending() {
    }

    /**
     * The body of a reply with a 2xx status.
     */
    public void onSuccess(String content) {
        onResponse(content);
    }

    public void onResponse(String content) {
        onMessage(content);
    }

    public void onMessage(String content) {
        onSendSucceeded(content);
    }

    public void onSendSucceeded(String content) {
    }

    /**
     * A request that could not be sent, or a reply with another status; content is the reply's
     * body, or null when there was none.
     */
    public void onFailure(Throwable error, String content) {
        onError(error, content);
    }

    public void onError(Throwable error, String content) {
        onSendFailed(error, content);
    }

    public void onSendFailed(Throwable error, String content) {
    }

    public void onFinish() {
        onComplete();
    }

    public void onComplete() {
    }
}
