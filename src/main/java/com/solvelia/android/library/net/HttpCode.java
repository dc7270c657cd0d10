package com.solvelia.android.library.net;

/**
 * HTTP status codes with a meaning of their own for the app: 202 while a result is not ready yet,
 * 503 in maintenance and 426 when the app must be upgraded.
 */
public enum HttpCode {
    ACCEPTED(202),
    MAINTENANCE(503),
    FORCE_UPGRADE(426);

    private final int code;

    HttpCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
