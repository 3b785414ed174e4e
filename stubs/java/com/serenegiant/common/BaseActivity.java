// A stand-in for the USB camera library, written for this project.
package com.serenegiant.common;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Camera work runs on one worker thread in real time, not on a Handler, so a paused main looper
 * (as under Robolectric) does not hold it back.
 */
public class BaseActivity extends AppCompatActivity {
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BaseActivity-event");
        t.setDaemon(true);
        return t;
    });

    protected final void queueEvent(Runnable task, long delayMillis) {
        mWorker.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // an executor would keep it silent; a worker thread on a device reports it
                Thread t = Thread.currentThread();
                t.getUncaughtExceptionHandler().uncaughtException(t, e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        // Tasks still waiting are dropped.
        mWorker.shutdownNow();
        super.onDestroy();
    }
}
