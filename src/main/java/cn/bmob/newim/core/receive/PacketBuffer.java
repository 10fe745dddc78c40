/*
 * Holds the bytes of one partly received frame between calls to
 * ReceiveDataHandler.onDataAvailable, along with how many bytes it has and, once known, the frame
 * length.
 */
package cn.bmob.newim.core.receive;

public final class PacketBuffer {

    /**
     * 该数据包的长度
     */
    private int packetLength = 0;

    /**
     * 当前拥有的数据大小
     */
    private int dataLength;

    /**
     * Includes the four-byte length prefix, so data[0..3] is the prefix once at least four bytes
     * have arrived.
     */
    private byte[] data;

    /**
     * 获取该数据包的长度
     */
    public final int getPacketLength() {
        // Stays 0 until ReceiveDataHandler stores a decoded length; a 0 there means the prefix
        // must still be decoded from data.
        return packetLength;
    }

    public final void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    /**
     * 获取当前拥有的数据大小
     */
    public final int getDataLength() {
        return  dataLength;
    }

    public final  void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * 拿到字节数据
     */
    public final byte[] getData() {
        return data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Called after each dispatched frame and on any parse failure, so the next bytes start a new
     * frame.
     */
    public final void reset() {
        data = null;
        packetLength = 0;
        dataLength = 0;
    }
}
