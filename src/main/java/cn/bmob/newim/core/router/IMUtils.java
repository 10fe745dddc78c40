/*
 * Gathers static helpers that the IM layer shares for configuration, process and network state,
 * byte conversion and message grouping. None of them keeps state; each reads its arguments or asks
 * an Android system service. getProcessName depends on BmobIM.appContext having been set before it
 * is called. groupByUserId and flattenMessages form a pair: grouping keeps first-seen sender order
 * and the order within each sender, and flattening walks the groups back into one list.
 */
package cn.bmob.newim.core.router;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.service.BmobImService;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.util.IMLogger;

/**
 * IM内部用到的工具方法：配置、进程与网络状态、字节转换和消息分组
 */
public final class IMUtils {

    private IMUtils() {
    }

    /**
     * 从AndroidManifest.xml的meta-data中读取Bmob_APP_KEY，没有时返回null
     */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // BmobIMClient.BMOB_KEY names the meta-data entry; an application without any
            // meta-data bundle yields null instead of throwing.
            return metaData == null ? null : metaData.getString(BmobIMClient.BMOB_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            IMLogger.logException(e);
            return null;
        }
    }

    /**
     * 当前进程的名称：在正在运行的进程中按pid查找，找不到时返回null
     */
    public static String getProcessName() {
        // Uses the global BmobIM.appContext rather than a parameter, so it must run after that
        // context is set.
        ActivityManager am = (ActivityManager) BmobIM.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which ends in a null result just as an unmatched
        // pid does.
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 取消连接成功时设置的心跳闹钟
     */
    public static void cancelHeartbeat(Context context) {
        // AlarmManager.cancel removes only alarms whose PendingIntent matches this one, so the
        // component, package and request code 0 must equal those the alarm was created with.
        Intent intent = new Intent(context, HeartBeatService.class);
        intent.setPackage(context.getPackageName());
        PendingIntent service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(service);
    }

    /**
     * 大端字节数组转为int，如2个字节的{0x4e,0x20}为20000
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte 0x80 adds 128, not -128. An empty
            // array gives 0, and past four bytes the leading ones shift out of the int.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * int转为4个字节的大端数组
     */
    public static byte[] intToBytes(int value) {
        // Unsigned shifts and byte casts keep eight bits each: 20000 gives {0, 0, 0x4e, 0x20},
        // which bytesToInt turns back into 20000.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] toUtf8Bytes(String str) {
        // Always UTF-8, whatever the device's default charset is.
        return str.getBytes(Charset.forName("utf-8"));
    }

    /**
     * 设备标识(ANDROID_ID)
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * BmobImService是否正在运行
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; only the class name is compared, not
        // the package.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (BmobImService.class.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null here, which never equals the main looper, so the
        // result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 将按用户分组的消息合并为一个列表
     */
    public static List<MessageEvent> flattenMessages(Map<String, List<MessageEvent>> map) {
        List<MessageEvent> list = new ArrayList<>();
        // The order follows the map's iteration order; with the LinkedHashMap from groupByUserId,
        // that is first-seen sender order.
        for (List<MessageEvent> events : map.values()) {
            list.addAll(events);
        }
        return list;
    }

    /**
     * 按发送者的用户id分组，组内保持原来的顺序
     */
    public static Map<String, List<MessageEvent>> groupByUserId(List<MessageEvent> list) {
        // Example: [a1, b1, a2] groups to {a=[a1, a2], b=[b1]}, and flattenMessages then returns
        // [a1, a2, b1]. A null fromId is kept as a key of its own.
        Map<String, List<MessageEvent>> map = new LinkedHashMap<>();
        for (MessageEvent event : list) {
            String uid = event.getMessage().getFromId();
            List<MessageEvent> events = map.get(uid);
            if (events == null) {
                events = new ArrayList<>();
                map.put(uid, events);
            }
            events.add(event);
        }
        return map;
    }

    /**
     * 读取媒体文件的信息：duration为时长(秒)，读取失败时不含该项
     */
    public static Map<String, Object> getMediaInfo(File file) {
        Map<String, Object> info = new HashMap<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A missing or unreadable file makes setDataSource throw a RuntimeException, caught
            // below, so the map comes back without a duration.
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata is in milliseconds, so "2500" is stored as 2.5; a non-numeric value
                // makes parseLong throw NumberFormatException, which is caught the same way.
                info.put("duration", Long.parseLong(duration) / 1000d);
            }
        } catch (RuntimeException e) {
            IMLogger.logException(e);
        } finally {
            // Release has its own try, so a failure there is only logged and the collected info is
            // still returned.
            try {
                retriever.release();
            } catch (Exception e) {
                IMLogger.logException(e);
            }
        }
        return info;
    }
}
