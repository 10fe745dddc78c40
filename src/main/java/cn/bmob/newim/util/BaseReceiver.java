package cn.bmob.newim.util;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * IM广播接收者的基类：startWakefulService/completeWakefulIntent让设备保持唤醒直到服务处理完成
 */
public abstract class BaseReceiver extends WakefulBroadcastReceiver {
}
