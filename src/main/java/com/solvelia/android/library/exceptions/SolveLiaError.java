/*
 * Collects an error report through Builder and sends it: the builder gathers tag, message,
 * optional throwable, tags and custom data, build turns them into a SolveLiaError, and send logs a
 * warning and hands everything to the crash-reporting client. A missing throwable is replaced when
 * the report is built, and a runtime failure while sending is caught and logged.
 */
package com.solvelia.android.library.exceptions;

import com.dalrevex.dalrevex4android.DalrevexClient;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An error report: tag, message, throwable, tags and custom data, sent to the crash-reporting
 * client. Sending never throws, as it is called from catch blocks.
 */
public class SolveLiaError {
    private final String tag;
    private final String message;
    private final Throwable throwable;
    /**
     * Shared with the builder rather than copied, so tags or data added to the Builder after build
     * also show in this report.
     */
    private final List<String> tags;
    private final Map<String, String> customData;

    private SolveLiaError(Builder builder) {
        this.tag = builder.tag;
        this.message = builder.message;
        // A report always carries a stack trace, so one is made where none was given.
        this.throwable = builder.throwable != null ? builder.throwable : new Exception(builder.message);
        this.tags = builder.tags;
        this.customData = builder.customData;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /** Logs the error and records it through the crash-reporting client. */
    public void send() {
        try {
            TLog.w(tag, message + ": " + throwable);
            DalrevexClient.send(tag, message, throwable, tags, customData);
        } catch (RuntimeException e) {
            TLog.w(tag, "Error report not sent: " + e);
        }
    }

    public static class Builder {
        private String tag;
        private String message;
        private Throwable throwable;
        private final List<String> tags = new ArrayList<>();
        private final Map<String, String> customData = new HashMap<>();

        /**
         * Leaves tag, message and throwable null until the setters fill them; build accepts them
         * null, and a null message then gives a stack-trace exception with a null message.
         */
        public Builder() {
        }

        public Builder(String tag, String message) {
            this.tag = tag;
            this.message = message;
        }

        public Builder(String tag, String message, Throwable throwable) {
            this(tag, message);
            this.throwable = throwable;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setThrowable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        public Builder addTags(ErrorTags... errorTags) {
            for (ErrorTags errorTag : errorTags) {
                // Tags are stored by their enum name, so ErrorTags.JSON becomes the string "JSON";
                // a duplicate tag is added twice.
                tags.add(errorTag.name());
            }
            return this;
        }

        public Builder addCustomData(String key, String value) {
            // A repeated key replaces the earlier value.
            customData.put(key, value);
            return this;
        }

        public SolveLiaError build() {
            return new SolveLiaError(this);
        }
    }
}
