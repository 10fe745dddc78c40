/*
 * Completes a sent message from the server's reply. The first two body bytes hold a status code.
 * The MessageListener attached to the original request gets null on success, or a BmobException
 * with the server code and its description on failure. A parse failure is reported with the SDK
 * send-message error code instead.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;

public class MessageReplyHandler implements CommandHandler {

    private Packet packet;

    private MessageListener messageListener;

    @Override
    public final short getCommandId() {
        // Valid only after handle has stored the packet.
        return packet.getId();
    }

    @Override
    public final void handle(final Context context, final AsyncNetworkSocket socket, Command request) {

        packet = request.getPacket();
        // The listener may be null, in which case the result is dropped without notice.
        messageListener = (MessageListener) request.getListener();
        try {
            // A body shorter than two bytes throws here and goes to the catch branch.
            byte[] codeBytes = packet.getBody();
            byte[] codeBuffer = new byte[2];
            for (int i = 0; i < codeBuffer.length; i++) {
                codeBuffer[i] = codeBytes[i];
            }
            int code = IMUtils.bytesToInt(codeBuffer);
            ResponseCode responseCode = ResponseCode.fromCode(code);
            if (responseCode == ResponseCode.SUCCESS) {
                if (messageListener != null) {
                    messageListener.internalDone(null);
                }
            } else {
                if (messageListener != null) {
                    messageListener.internalDone(new BmobException(code, ResponseCode.getDescription(responseCode)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (messageListener != null) {
                messageListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_SEND_MESSAGE_ERROR.getCode(),
                        e.getMessage()));
            }
        }
    }
}
