/*
 * Handles the server's handshake reply by reading the two-byte status code at the start of the
 * body and only logging whether it equals the success code. No listener is notified and nothing
 * but the stored packet changes.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;

public class HandshakeReplyHandler implements CommandHandler {

    public HandshakeReplyHandler() {
    }

    private Packet packet;

    @Override
    public final short getCommandId() {
        // Valid only after handle has stored the packet.
        return packet.getId();
    }

    @Override
    public final void handle(final Context context, final AsyncNetworkSocket socket, Command request) {
        packet = request.getPacket();
        try {
            // A body shorter than two bytes throws and ends in the catch block's log entry instead
            // of a result.
            byte[] codeBytes = packet.getBody();
            byte[] codeBuffer = new byte[2];
            for (int i = 0; i < codeBuffer.length; i++) {
                codeBuffer[i] = codeBytes[i];
            }
            int code = IMUtils.bytesToInt(codeBuffer);
            if (ResponseCode.fromCode(code) == ResponseCode.SUCCESS) {
                IMLogger.debug("handshakeReply success:"+code);
            }else{
                IMLogger.error("handshakeReply error："+code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            IMLogger.error("解析handshakeReply出错：" + e);
        }
    }
}
