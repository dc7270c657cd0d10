/*
 * Callback for dealing with a throwable under a tag. ForApplication, shared through its static
 * instance, just passes both to TLog.e.
 */
package com.solvelia.android.library.exceptions;

import com.solvelia.android.library.utils.TLog;

public interface ExceptionHandler {
    void handle(String tag, Throwable throwable);

    class ForApplication implements ExceptionHandler {
        public static final ExceptionHandler instance = new ExceptionHandler.ForApplication();
        @Override
        public void handle(String tag, Throwable throwable) {
            TLog.e(tag, throwable);
        }
    }
}
