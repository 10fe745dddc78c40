/*
 * A short-lived helper that BmobImService starts on API 18 and above, just before it enters the
 * foreground itself.
 */
package cn.bmob.newim.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.bmob.newim.util.IMLogger;

/**
 * 发起通知
 */
public class NotifyService extends Service {

    public NotifyService() {
    }

    @Override
    public void onCreate() {
        IMLogger.info("NotifyService -> onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IMLogger.info("NotifyService -> onStartCommand");
        // Uses the same notification id, 10000, as BmobImService, and then stops itself within the
        // same start call.
        this.startForeground(10000, new Notification());
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting is the only use this service supports, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        IMLogger.info("NotifyService -> onDestroy");
        super.onDestroy();
    }
}
