/*
 * Handles the server's reply to an auth command. It reads a two-byte status code from the start of
 * the reply body. On success it writes the handshake command to the socket and installs a
 * ReceiveDataHandler, so that all later socket data is parsed as framed packets. The outcome goes
 * to the AuthListener attached to the request: the socket on success, or a BmobException with the
 * server code or the SDK auth error code.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.receive.ReceiveDataHandler;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

public class AuthReplyHandler implements CommandHandler {

    private Packet packet;

    private AuthListener authListener;

    @Override
    public final short getCommandId() {
        // Returns the id of the packet stored by the last handle call, so it is only valid after
        // handle has run.
        return packet.getId();
    }

    @Override
    public final void handle(final Context context, final AsyncNetworkSocket socket, Command request) {

        packet = request.getPacket();
        authListener = (AuthListener) request.getListener();
        try {
            // Only the first two body bytes hold the status code; a body shorter than two bytes
            // throws and is reported through the catch block as an SDK auth error.
            byte[] codeBytes = packet.getBody();
            byte[] codeBuffer = new byte[2];
            for (int i = 0; i < codeBuffer.length; i++) {
                codeBuffer[i] = codeBytes[i];
            }

            int code = IMUtils.bytesToInt(codeBuffer);
            ResponseCode responseCode = ResponseCode.fromCode(code);
            if (responseCode == ResponseCode.SUCCESS) {
                //这里发送一个握手消息
                Command handshake = BmobIMClient.getInstance().requestManager.getCommandByType(CommandType.HANDSKAKE);
                // A handshake command already held by the request manager is reused; otherwise a
                // new one is started so there is always one to write.
                if (handshake == null) {
                    handshake = BmobIMClient.getInstance().requestManager.startHandshake();
                }
                //发送握手消息给服务端
                socket.write(handshake.encode());
                // The data callback is replaced after the handshake is written, so the handshake
                // reply and every later packet are framed and dispatched by ReceiveDataHandler.
                socket.setDataCallback(new ReceiveDataHandler(context, socket));
                if (authListener != null) {
                    // Success passes the live socket to the listener with a null error.
                    authListener.internalDone(socket, null);
                }
            } else {
                if (authListener != null) {
                    authListener.internalDone(new BmobException(code, ResponseCode.getDescription(responseCode)));
                }
                IMLogger.error("服务端返回的auth指令错误码：" + code);
            }
        } catch (Exception e) {
            IMLogger.error("解析auth指令出错：" + e);
            if (authListener != null) {
                authListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_AUTH_ERROR.getCode(),
                        e.getMessage()));
            }
        }
    }
}
