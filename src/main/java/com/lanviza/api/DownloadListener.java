package com.lanviza.api;

/**
 * Hears how a download (ViewTree with DownloadThread) goes: started, progress, then completed or
 * failed. Implementers override the steps under the names they use; each name passes on to the
 * next one of the same step, so any of them is called.
 */
public interface DownloadListener {

    default void onDownloadStarted() {
        onDownloadStart();
    }

    default void onDownloadStart() {
    }

    /**
     * total is -1 when the server did not give the length.
     */
    default void onDownloadProgress(long current, long total) {
        onDownloadProgress((int) current, (int) total);
    }

    default void onDownloadProgress(int current, int total) {
        onProgress(current, total);
    }

    default void onProgress(int current, int total) {
    }

    default void onDownloadCompleted() {
        onDownloadComplete();
    }

    default void onDownloadComplete() {
        onInstallReady();
    }

    default void onInstallReady() {
    }

    default void onDownloadFailed() {
        onDownloadError();
    }

    default void onDownloadError() {
    }
}
