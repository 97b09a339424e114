package com.lanviza.api;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL a ViewTree was made with into its file and reports to its listener.
 * Stops without a report once the tree's cancelled flag is set, as its owner does when it goes away.
 */
final class DownloadThread extends Thread {

    private static final int TIMEOUT = 30000;

    private final ViewTree download;

    DownloadThread(ViewTree download) {
        this.download = download;
    }

    @Override
    public void run() {
        DownloadListener listener = download.listener;
        HttpURLConnection connection = null;
        try {
            listener.onDownloadStarted();
            connection = (HttpURLConnection) new URL(download.url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() >= 300) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(download.file);
            try {
                int n;
                while (!download.cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    listener.onDownloadProgress(done, total);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!download.cancelled) {
                listener.onDownloadCompleted();
            }
        } catch (IOException e) {
            if (!download.cancelled) {
                listener.onDownloadFailed();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
