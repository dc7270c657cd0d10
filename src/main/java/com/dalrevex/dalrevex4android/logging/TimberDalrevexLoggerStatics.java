/*
 * Provides a static initialization hook for the logging package.
 */
package com.dalrevex.dalrevex4android.logging;

public abstract class TimberDalrevexLoggerStatics {

/**
 * The body is empty, so calling this has no effect.
 */
public static void initStatics()
{

}

}
