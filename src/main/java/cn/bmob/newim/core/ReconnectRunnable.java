/*
 * Triggers a reconnect two ways: it broadcasts the reconnect action to ConnectChangeReceiver,
 * which starts ReConnectService when a network is available, and it also calls reConnect on the
 * client directly with no listener.
 */
package cn.bmob.newim.core;

import android.content.Intent;

import cn.bmob.newim.util.IMLogger;

final class ReconnectRunnable implements Runnable{

    private BmobIMClient client;

    public ReconnectRunnable(BmobIMClient client){
        this.client = client;
    }

    @Override
    public final void run() {

        IMLogger.info("ReconnectRunnable--->send reconnecting broadcast...");
        //发送广播
        Intent intent = new Intent(client.context, ConnectChangeReceiver.class);
        intent.setAction("cn.bmob.action.RECONNECT");
        client.context.sendBroadcast(intent);
        client.reConnect(null);
    }
}
