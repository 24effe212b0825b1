/*
 * Writes debug and error lines to the platform log, each prefixed with the calling class, line and
 * method taken from the current stack trace. It logs only when DebugConfigs reports debugging on.
 * An empty tag falls back to DebugConfigs.getTag.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    public static void loge(Context ctx, String tag, String message) {
        if (DebugConfigs.isDebugEnable(ctx))
            logHandler(ctx, tag, message, LogType.EXCEPTION);
    }

    public static void loge(Context ctx, Exception ex) {
        // straight to logHandler, so that its stack depth names this method's caller
        if (DebugConfigs.isDebugEnable(ctx))
            logHandler(ctx, "", ex.getMessage(), LogType.EXCEPTION);
    }

    public static void log(Context ctx, String tag, String message) {
        if (DebugConfigs.isDebugEnable(ctx))
            logHandler(ctx, tag, message, LogType.DEBUG);
    }

    public static void log(Context ctx, String message) {
        if (DebugConfigs.isDebugEnable(ctx))
            logHandler(ctx, "", message, LogType.DEBUG);
    }

    private static void logHandler(Context ctx, String tag, String message, LogType logType) {
        // Index 3 is a fixed stack depth, so every public method here must call logHandler
        // directly; adding a wrapper in between would report the wrong caller.
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        // Drops the package and any inner-class suffix, so "a.b.Foo$1" becomes "Foo".
        className = className.substring(className.lastIndexOf(".") + 1);
        if (className.contains("$"))
            className = className.substring(0, className.lastIndexOf("$"));

        String methodName= Thread.currentThread().getStackTrace()[3].getMethodName();
        int lineNumber  = Thread.currentThread().getStackTrace()[3].getLineNumber();

        String defaultTag = DebugConfigs.getTag(ctx);
        tag = TextUtils.isEmpty(tag) ? defaultTag : tag;

        // For example "at (Foo.java:42) [bar]done"; no space separates the method name from the
        // message.
        String msg = "at (" + className + ".java:" + lineNumber + ") [" + methodName + "]" + message;

        switch (logType) {
            case EXCEPTION:
                Log.e(tag, msg);
                break;
            case DEBUG:
            default:
                Log.d(tag, msg);
                break;
        }
    }

    private enum LogType {
        DEBUG,
        EXCEPTION
    }

}
