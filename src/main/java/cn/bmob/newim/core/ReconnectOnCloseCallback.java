/*
 * Runs when the socket closes and logs the close or its exception. It starts a reconnect only
 * while reconnectEnabled is set, so a close made by DisconnectRunnable, which clears that flag
 * first, does not reconnect.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.callback.CompletedCallback;

final class ReconnectOnCloseCallback implements CompletedCallback {

    private BmobIMClient client;

    ReconnectOnCloseCallback(BmobIMClient client){
        this.client = client;
    }

    @Override
    public final void onCompleted(Exception ex) {
        if(ex == null){
            IMLogger.info("setClosedCallback");
        }else{
            IMLogger.logException(ex);
        }
        IMLogger.debug("need reconnect："+ client.reconnectEnabled);
        if(client.reconnectEnabled){
            client.reConnect(null);
        }
    }

}
