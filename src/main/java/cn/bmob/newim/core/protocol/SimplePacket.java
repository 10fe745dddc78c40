/*
 * Plain holder that keeps only a sequence id and a body, implementing Packet without any encoding
 * logic.
 */
package cn.bmob.newim.core.protocol;

import cn.bmob.newim.core.command.CommandType;

/**
 * @Description: socket 包
 */
public final class SimplePacket implements Packet {
    /**
     * message id
     */
    private short id;

    /**
     * body
     */
    private byte[] body;

    /**
     * The no-argument form leaves the id at 0 and the body null.
     */
    public SimplePacket() {
    }

    public SimplePacket(short id, CommandType commandType, byte[] body) {
        this.id = id;
        this.body = body;
    }

    @Override
    public final byte[] getBody() {
        return body;
    }

    @Override
    public final short getId() {
        return id;
    }
}
