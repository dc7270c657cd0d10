/*
 * Posts work to the main thread and wraps each task, so a RuntimeException it throws goes to the
 * exception handler instead of escaping the main looper. A shared instance uses the
 * application-wide handler, and callers can also build one with their own.
 */
package com.solvelia.android.library;

import android.os.Handler;
import android.os.Looper;

import com.solvelia.android.library.exceptions.ExceptionHandler;

public class TMHandler {
    private static final String TAG = "TMHandler";

    private static final TMHandler instance = new TMHandler(ExceptionHandler.ForApplication.instance);

    public static TMHandler getInstance() {
        return instance;
    }

    private final ExceptionHandler exceptionHandler;
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    public TMHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void postToUiThread(Runnable runnable) {
        uiThreadHandler.post(new CatchingRunnable(runnable));
    }

    /**
     * The wrapped task runs on the main thread no earlier than delayMillis after posting.
     */
    public void postToUiThreadDelayed(Runnable runnable, long delayMillis) {
        uiThreadHandler.postDelayed(new CatchingRunnable(runnable), delayMillis);
    }

    private class CatchingRunnable implements Runnable {
        private final Runnable runnable;

        public CatchingRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                // Only RuntimeException is caught, so an Error still propagates; the original is
                // kept as the cause of the reported exception.
                runnable.run();
            } catch (RuntimeException e) {
                exceptionHandler.handle(TAG, new Exception("Exception caught by TMHandler", e));
            }
        }
    }
}
