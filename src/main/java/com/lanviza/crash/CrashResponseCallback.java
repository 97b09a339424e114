package com.lanviza.crash;

import com.lanviza.http.ResponseCallback;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Receives the upload started by a SessionCrashThread, which waits in await until the request
 * has ended, so that whoever joins that thread knows the report went out. Once the server has the
 * report, its saved file is deleted so that it is not sent again.
 */
final class CrashResponseCallback extends ResponseCallback {

    private final CountDownLatch done = new CountDownLatch(1);

    File file;

    CrashResponseCallback(Thread thread) {
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        if (file != null) {
            file.delete();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        done.countDown();
    }

    void await() throws InterruptedException {
        done.await();
    }
}
