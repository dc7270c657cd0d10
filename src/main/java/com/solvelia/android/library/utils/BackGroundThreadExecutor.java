package com.solvelia.android.library.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread shared by the library: tasks run one at a time, in the order given.
 */
public class BackGroundThreadExecutor {

    /**
     * The thread is a daemon, so an idle executor never keeps the JVM that hosts the app alive.
     */
    private static final Executor instance = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackGroundThreadExecutor");
        thread.setDaemon(true);
        return thread;
    });

    public static Executor getInstance() {
        return instance;
    }
}
