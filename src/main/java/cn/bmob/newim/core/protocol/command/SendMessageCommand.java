/*
 * Outgoing chat message command that holds a BmobIMMessage. When encoded, it converts the message
 * through SendMessageJsonMessage into a framed SEND_MESSAGE packet, and the listener kept on
 * Command lets the reply, matched by id, reach the sender.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.EncodablePacket;
import cn.bmob.newim.core.protocol.json.SendMessageJsonMessage;
import cn.bmob.newim.listener.MessageListener;

import com.koushikdutta.async.ByteBufferList;

/**
 * SendMessageCommand
 *
 * @description: 发送消息的命令
 */
public final class SendMessageCommand extends Command {

    private BmobIMMessage message;

    public SendMessageCommand(short id, BmobIMMessage message, MessageListener listener) {
        super(id, CommandType.SEND_MESSAGE, listener);
        this.message = message;
    }

    @Override
    public final ByteBufferList encode() {
        // The JSON is built from the message's fields at encode time, so changes made to the
        // message before encoding are the ones sent.
        SendMessageJsonMessage messageJsonMessage = new SendMessageJsonMessage(message);
        byte[] body = messageJsonMessage.toBytes();
        EncodablePacket packet = new EncodablePacket(this.getId(), this.getType(), body);
        return packet.encode();
    }

}
