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
            IMLogger.c("setClosedCallback");
        }else{
            IMLogger.a(ex);
        }
        IMLogger.d("need reconnect："+ client.reconnectEnabled);
        if(client.reconnectEnabled){
            client.reConnect(null);
        }
    }

}
