/*
 * Lists the type codes carried in each packet's four-byte type field; fromValue maps a received
 * code back to its constant.
 */
package cn.bmob.newim.core.command;

public enum CommandType {
    NULL(0),
    AUTH(7),
    AUTH_REPLY(8),
    HANDSKAKE(9),
    HANDSKAKE_REPLY(10),
    SEND_MESSAGE(11),
    MESSAGE_REPLY(12),
    RECEIVE_MESSAGE(13);

    public final int getValue() {
        return value;
    }

    CommandType(int value) {
        this.value = value;
    }

    /**
     * Set once by the constructor and read through getValue.
     */
    private int value;


    /**
     * Any code outside 7 to 13, including 0, maps to NULL, so an unknown type from the server
     * never throws here.
     */
    public static final CommandType fromValue(int value) {
        switch (value) {
            case 7:
                return AUTH;
            case 8:
                return AUTH_REPLY;
            case 9:
                return HANDSKAKE;
            case 10:
                return HANDSKAKE_REPLY;
            case 11:
                return SEND_MESSAGE;
            case 12:
                return MESSAGE_REPLY;
            case 13:
                return RECEIVE_MESSAGE;
            default:
                return NULL;
        }
    }
}
