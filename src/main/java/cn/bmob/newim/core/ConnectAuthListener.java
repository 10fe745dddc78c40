/*
 * Handles the result of socket authentication during connect: on success it records the socket for
 * the user and starts the handshake with the same connect listener; on failure it closes the
 * socket and passes the error to the connect listener, or only logs it when no listener was given.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

final class ConnectAuthListener extends AuthListener{

    private ConnectListener connectListener;
    private String userId;
    private BmobIMClient client;
    ConnectAuthListener(BmobIMClient client, String userId, ConnectListener listener){
        this.client = client;
        this.userId = userId;
        this.connectListener = listener;
    }

    @Override
    public final void done(AsyncSocket socket, BmobException exception) {
        //认证成功
        if(exception==null){
            //保存一份当前的socket
            client.onSocketConnected(userId, socket);
            //开始握手
            client.startHandshake(userId, connectListener);
        }else {
            //清除连接
            client.closeSocket();
            if(connectListener!=null){
                connectListener.internalDone(exception);
            }else{
                IMLogger.logException(exception);
            }
        }
    }
}
