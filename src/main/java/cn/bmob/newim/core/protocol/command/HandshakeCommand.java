/*
 * Heartbeat command with no listener; its body is the single letter "h", framed as a HANDSKAKE
 * packet of 15 bytes. CommandManager.startHandshake creates and registers it.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.EncodablePacket;

import com.koushikdutta.async.ByteBufferList;

/**
 * HandshakeCommand
 *
 * @description: 心跳包
 */
public final class HandshakeCommand extends Command {

    public HandshakeCommand(short id) {
        super(id, CommandType.HANDSKAKE, null);
    }

    @Override
    public final ByteBufferList encode() {
        byte[] body = "h".getBytes();
        EncodablePacket packet = new EncodablePacket(this.getId(), this.getType(), body);
        return packet.encode();
    }

}
