/*
 * Serializes one outgoing command into a byte buffer: a 14-byte header holding a length field, a
 * fixed two-byte flag, the command type and the sequence id, followed by the raw body.
 */
package cn.bmob.newim.core.protocol;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.router.IMUtils;

import com.koushikdutta.async.ByteBufferList;

public class EncodablePacket implements Packet {

    private short id;

    private CommandType commandType;

    private byte[] body;

    /**
     * Total serialized size, cached by getEncodedLength; 0 means it has not been computed yet.
     */
    private int encodedLength;

    public EncodablePacket(short id, CommandType commandType, byte[] body) {
        this.id = id;
        this.commandType = commandType;
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public short getId() {
        return id;
    }

    /**
     * @description 添加head
     */
    public ByteBufferList encode() {
        int length = body != null ? body.length : 0;
        // The length field counts the flag, type and id (2 + 4 + 4) plus the body, but not its own
        // four bytes. For example, a 5-byte body gives 15 here and 19 bytes in total.
        byte[] lengthBytes = IMUtils.intToBytes(length + 2 + 4 + 4);
        byte[] flag = {0, 1};
        byte[] typeBytes = IMUtils.intToBytes(commandType.getValue());
        // The short id is widened to int, so it fills four header bytes like the type.
        byte[] seqIdBytes = IMUtils.intToBytes(id);

        // Header layout: bytes 0-3 length, 4-5 flag, 6-9 type, 10-13 id; the body starts at 14.
        byte[] encodedBytes = new byte[getEncodedLength()];
        encodedBytes[0] = lengthBytes[0];
        encodedBytes[1] = lengthBytes[1];
        encodedBytes[2] = lengthBytes[2];
        encodedBytes[3] = lengthBytes[3];
        encodedBytes[4] = flag[0];
        encodedBytes[5] = flag[1];
        encodedBytes[6] = typeBytes[0];
        encodedBytes[7] = typeBytes[1];
        encodedBytes[8] = typeBytes[2];
        encodedBytes[9] = typeBytes[3];
        encodedBytes[10] = seqIdBytes[0];
        encodedBytes[11] = seqIdBytes[1];
        encodedBytes[12] = seqIdBytes[2];
        encodedBytes[13] = seqIdBytes[3];
        if (body != null) {
            int size = body.length;
            for (int i = 0; i < size; i++) {
                encodedBytes[14 + i] = body[i];
            }
        }
        return new ByteBufferList(encodedBytes);
    }

    public int getEncodedLength() {
        if (encodedLength == 0) {
            // A null body yields a header-only packet of 14 bytes; since the result is never 0, it
            // is computed once.
            encodedLength = body == null ? 14 : body.length + 14;
        }
        return encodedLength;
    }
}
