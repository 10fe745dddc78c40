/*
 * Completes the TCP connect step of login. Once the socket opens, it sends an authentication
 * command and installs a ReceiveDataHandler to parse the server's reply. A connect failure is
 * reported to the auth listener as ERROR_SDK_CONNECT_ERROR. Commands go through the shared
 * BmobIMClient instance's command manager.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.command.AuthCommand;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.receive.ReceiveDataHandler;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ConnectCallback;

final class ConnectSocketCallback implements ConnectCallback {

    private AuthListener authListener;
    private String userId;

    ConnectSocketCallback(BmobIMClient client, String userId, AuthListener authListener){
        this.userId = userId;
        this.authListener = authListener;
    }

    @Override
    public final void onConnectCompleted(Exception ex, AsyncSocket socket) {
        if (ex == null) {
            //已有鉴权指令则直接复用
            Command command = BmobIMClient.instance.requestManager.getCommandByType(CommandType.AUTH);
            if (command == null) {
                //执行鉴权
                CommandManager requestManager = BmobIMClient.instance.requestManager;
                // addCommand's return value is used as the command to send, so the written command
                // is the one held by the manager.
                command = requestManager.addCommand(new AuthCommand(requestManager.nextSequenceId(), BmobIMClient.instance.appId, userId, authListener));
            }
            //发送请求
            socket.write(command.encode());
            socket.setDataCallback(new ReceiveDataHandler(BmobIMClient.instance.context,(AsyncNetworkSocket)socket));
        } else {
            IMLogger.logException(ex);
            //连接失败
            authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(),ex.getMessage()));
        }
    }

}
