package com.lanviza.crash;

import com.lanviza.http.ResponseCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the upload started by a SessionCrashThread, which waits in await until the request
 * has ended, so that whoever joins that thread knows the report went out.
 */
final class CrashResponseCallback extends ResponseCallback {

    private final CountDownLatch done = new CountDownLatch(1);

    CrashResponseCallback(Thread thread) {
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
