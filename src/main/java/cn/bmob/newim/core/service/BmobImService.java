/*
 * Keeps the IM connection's process alive as a sticky foreground service. onCreate registers a
 * per-minute time-tick receiver and sets a process-wide crash handler, and onDestroy unregisters
 * that receiver. Each start enters the foreground again and re-arms a five-minute wake broadcast
 * alarm. Each bind hands out a ConnectStub.
 */
package cn.bmob.newim.core.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import cn.bmob.newim.core.receive.CrashReportHandler;
import cn.bmob.newim.util.IMLogger;

/**
 * 用于保持IM通道的长连接的后台服务
 */
public class BmobImService extends Service{

	/**
	 * 时间tick的广播接收者(系统每分钟广播一次)
	 */
	private TimeTickReceiver timeTickReceiver = new TimeTickReceiver(this);

	public BmobImService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IMLogger.info("onCreate");
		IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		registerReceiver(timeTickReceiver, timeTickFilter);
		// Replaces the default uncaught-exception handler for every thread in this process, not
		// just for this service.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		IMLogger.info("onBind:"+(intent==null?"":intent.toString()));
		// Each bind gets a new stub that holds this service as its Context.
		return new ConnectStub(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent, so the log then shows the flags and
		// startId instead.
		IMLogger.info("onStartCommand:"+(intent==null?","+flags+","+startId:intent.toString()));
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(10000, new Notification());
		} else {
			this.startService(new Intent(this, NotifyService.class));
			startForeground(10000, new Notification());
		}
		IMLogger.info("sendWakeBroadcast:"+getPackageName());
		//闹钟每5分钟发送一次wake广播
		Intent wakeIntent = new Intent("cn.bmob.action.WAKE");
		PendingIntent wakePendingIntent = PendingIntent.getBroadcast(this, 0, wakeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The same action and request code 0 give the same PendingIntent, so cancelling first
		// leaves a single alarm however often onStartCommand runs.
		alarm.cancel(wakePendingIntent);
		// Fires at once, then every 5*60*1000 = 300000 ms of elapsed time, waking the device if it
		// sleeps.
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 5*60*1000, wakePendingIntent);
		return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		IMLogger.info("onUnbind");
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		IMLogger.info("onDestroy, pid="+Process.myPid());
		unregisterReceiver(timeTickReceiver);
	}
}
