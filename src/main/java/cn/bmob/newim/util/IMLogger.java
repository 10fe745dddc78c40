/*
 * Static wrappers over android.util.Log that all write under one shared tag.
 */
package cn.bmob.newim.util;

import android.util.Log;

/**
 * IM日志输出，tag由init设置
 */
public final class IMLogger {

    /**
     * 日志tag，init之前使用类名
     */
    private static String tag = "IMLogger";

    private IMLogger() {
    }

    /**
     * 设置日志的tag
     *
     * @param logTag
     */
    public static void init(String logTag) {
        // Affects every later log call from anywhere, since tag is a single static field.
        tag = logTag;
    }

    public static void debug(String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(tag, msg);
    }

    public static void error(Object msg) {
        // String.valueOf lets any object, or null, be logged; null prints as the text null.
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 输出异常及其堆栈
     *
     * @param t
     */
    public static void logException(Throwable t) {
        // The message goes through String.valueOf, so a throwable without a message logs the text
        // null along with its stack trace.
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
