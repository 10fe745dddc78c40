/*
 * Logs any uncaught exception with the package name and thread name. It then passes the exception
 * on to the default handler that was installed when this object was created, so existing crash
 * handling still runs afterward.
 */
package cn.bmob.newim.core.receive;

import android.content.Context;

import cn.bmob.newim.util.IMLogger;

/**
 * 记录未捕获的异常，再交给之前的处理器
 */
public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    private Thread.UncaughtExceptionHandler previousHandler;

    public CrashReportHandler(Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        IMLogger.error("uncaught exception in " + context.getPackageName() + ", thread " + thread.getName());
        IMLogger.logException(ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
