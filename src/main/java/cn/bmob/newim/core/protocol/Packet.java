/*
 * Read-only view of a socket packet: its sequence id and its body bytes.
 */
package cn.bmob.newim.core.protocol;

public interface Packet {

    byte[] getBody();

    short getId();
}
