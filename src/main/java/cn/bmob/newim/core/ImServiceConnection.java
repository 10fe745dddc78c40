/*
 * Tracks the binding to the IM service. On connect it stores the remote interface, marks the
 * service bound, and resets the uid to 0. It registers the connectivity receiver, calls init,
 * starts a reconnect unless already connected or connecting, and links the death recipient to the
 * binder. On disconnect it reverses that state and sets DISCONNECT. It re-runs BmobIMClient.init
 * when a process named like the app package is still running.
 */
package cn.bmob.newim.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.bmob.newim.core.aidl.ConnectStub;
import cn.bmob.newim.util.IMLogger;

import java.util.List;

final class ImServiceConnection implements ServiceConnection {

    private BmobIMClient client;
    ImServiceConnection(BmobIMClient client){
        this.client = client;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        client.protocolSender = ConnectStub.asInterface(service);
        client.serviceBound = true;

        //绑定时先以0更新uid
        client.updateUid(0);
        client.registerConnectReceiver();
        try {
            client.protocolSender.init();
        } catch (RemoteException e) {
            IMLogger.info("onServiceConnected-->init error："+e.getMessage());
            e.printStackTrace();
        }
        // The status check avoids starting a second connection when binding happens while a
        // connect is already in progress or done.
        if(client.connectStatus != ConnectionStatus.CONNECTED
                && client.connectStatus != ConnectionStatus.CONNECTING){
            client.reConnect(null);
        }

        //注册Binder死亡通知
        try {
            // linkToDeath runs after init and reconnect; a failure here is only printed, so the
            // binding stays in use without death notifications.
            service.linkToDeath(client.deathRecipient, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        client.protocolSender = null;
        client.serviceBound = false;
        client.setConnectStatus(ConnectionStatus.DISCONNECT);
        client.unregisterConnectReceiver();

        Context context = client.context;
        String packageName = context.getPackageName();
        boolean isRunning = false;
        // Only a process whose name equals the package name exactly counts, so processes with a
        // suffixed name do not match.
        if(!TextUtils.isEmpty(packageName)){
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
                if (runningAppProcessInfo.processName.equals(packageName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        if(isRunning){
            //如果APP仍在内存中，则重新初始化本地服务
            BmobIMClient.init(context);
        }
    }

}
