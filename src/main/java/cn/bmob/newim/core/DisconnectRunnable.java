/*
 * Tears down the connection. Reconnecting is disabled first, so the socket close does not trigger
 * a reconnect in the close callback. Then the heartbeat is cancelled and cached conversations are
 * cleared.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.router.IMUtils;

final class DisconnectRunnable implements Runnable{

    private BmobIMClient client;
    DisconnectRunnable(BmobIMClient client){
        this.client = client;
    }

    @Override
    public final void run() {
        client.reconnectEnabled = false;
        client.closeSocket();
        IMUtils.cancelHeartbeat(client.context);
        client.conversations.clear();
    }
}
