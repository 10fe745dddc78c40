/*
 * Reacts to system and SDK broadcasts by starting background work: a network change, the SDK
 * reconnect action and screen unlock each start ReConnectService through a wakeful start, but only
 * while an active network is available. Boot completion or the SDK wake action start BmobImService
 * when it is not already running. The active network is read once before the action is matched, so
 * every network-dependent branch sees the same snapshot.
 */
package cn.bmob.newim.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.core.service.BmobImService;
import cn.bmob.newim.core.service.ReConnectService;
import cn.bmob.newim.util.BaseReceiver;
import cn.bmob.newim.util.IMLogger;

/**
 * 网络变动广播接收器
 */
public class ConnectChangeReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {
        // Broadcasts without an action are dropped because every branch below dispatches on the
        // action string.
        if(intent==null||intent.getAction()==null){
            return;
        }
        //判断是否有网络连接
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // A failure reading the active network leaves networkInfo null, which each
        // network-dependent branch treats as no network.
        try {
            networkInfo = conn.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String action = intent.getAction();
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            if (networkInfo != null && networkInfo.isAvailable()) {
                IMLogger.debug("receive connectivity change broadcast: send reconnecting broadcast...");
                Intent mIntent = new Intent(context, ReConnectService.class);
                //启动重连服务
                startWakefulService(context, mIntent);
            } else {
                IMLogger.debug("receive connectivity change broadcast：no network");
            }
        }
        else if(action.equals("cn.bmob.action.RECONNECT")){
            IMLogger.debug("receive reconnect broadcast...");
            if (networkInfo != null && networkInfo.isAvailable()) {
                IMLogger.debug("receive reconnect broadcast:start reconnect service...");
                Intent mIntent = new Intent(context, ReConnectService.class);
                //启动重连服务
                startWakefulService(context, mIntent);
            }else {
                IMLogger.debug("receive reconnect broadcast:no network");
            }
        }
        else if(action.equals(Intent.ACTION_USER_PRESENT)){//解屏事件
            if (networkInfo != null && networkInfo.isAvailable()) {
                IMLogger.debug("receive user present broadcast：send reconnecting broadcast...");
                Intent mIntent = new Intent(context, ReConnectService.class);
                //启动重连服务
                startWakefulService(context, mIntent);
            } else {
                IMLogger.debug("receive user present broadcast：no network");
            }
        }//监听开机启动和app被kill后的唤醒事件
        else if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("cn.bmob.action.WAKE")){
            if(!IMUtils.isServiceRunning(context)){
                IMLogger.debug("receive ( boot completed | wake action ) broadcast:service has be killed，start BmobImService....");
                context.startService(new Intent(context, BmobImService.class));
            }else{
                IMLogger.debug("receive ( boot completed | wake action ) broadcast:service is running...");
            }
        }
    }

}
