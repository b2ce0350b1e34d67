package com.beldavio.hsmod;

import android.util.Log;

// Logs a failure at error level: the caller's message with the throwable appended, and its stack trace.
public final class ErrorLogger {
    private ErrorLogger() {}

    public static void logError(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e).toString(), e);
    }
}
