/*
 * Base for outgoing socket commands. It holds the sequence id, command type and listener that
 * CommandManager uses to match replies, plus an optional Packet attached through setPacket.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.listener.IListener;

import com.koushikdutta.async.ByteBufferList;

public class Command extends CommandBase {

    private short id;

    private CommandType commandType;

    private IListener listener;

    private Packet packet;

    public Command() {
    }

    public Command(short id, CommandType commandType, IListener listener) {
        this.id = id;
        this.commandType = commandType;
        this.listener = listener;
    }

    public final Packet getPacket() {
        return packet;
    }

    public final void setPacket(Packet packet) {
        this.packet = packet;
    }

    public final IListener getListener() {
        return listener;
    }

    public final CommandType getType() {
        return commandType;
    }

    public final short getId() {
        return id;
    }

    /**
     * @description 把命令打包
     */
    public ByteBufferList encode() {
        // The default has no wire form and returns null; every subclass that is actually sent
        // overrides it.
        return null;
    }

}
