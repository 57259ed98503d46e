/*
 * Runs only the last of a burst of tasks on the main thread, because each schedule call withdraws
 * the pending task before posting a new one. The lock guards lastRunnable, which schedule and
 * cancel share.
 */
package com.me.balanciopro.utils;

import android.os.Handler;
import android.os.Looper;

public class Debouncer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable lastRunnable;

    public synchronized void schedule(final Runnable task, long delay) {
        if (lastRunnable != null) handler.removeCallbacks(lastRunnable);
        lastRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (Debouncer.this) {
                        // Clearing after the run leaves cancel nothing to remove.
                        lastRunnable = null;
                    }
                }
            }
        };
        handler.postDelayed(lastRunnable, delay);
    }

    public synchronized void cancel() {
        if (lastRunnable != null) {
            handler.removeCallbacks(lastRunnable);
            lastRunnable = null;
        }
    }
}
