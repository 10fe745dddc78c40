/*
 * Lists the built-in message kinds and pairs each type name written into messages with its numeric
 * code. getMessageTypeValue turns a name back into its code by searching the constants in order.
 */
package cn.bmob.newim.bean;

/**消息类型：type是消息中保存和发送的类型名，value是其编号
 */
public enum BmobIMMessageType {
    /**文本**/
    TEXT("text", 1),
    /**图片**/
    IMAGE("image", 2),
    /**语音**/
    VOICE("voice", 3),
    /**视频**/
    VIDEO("video", 4),
    /**位置**/
    LOCATION("location", 5);

    String type;
    int value;

    BmobIMMessageType(String type, int value){
        this.type = type;
        this.value = value;
    }

    public final String getType() {
        return type;
    }

    public final int getValue() {
        return value;
    }

    /**
     * 获取消息类型名对应的编号；自定义的类型名（或null）返回0
     */
    public static int getMessageTypeValue(String type) {
        for (BmobIMMessageType t : values()) {
            // The match is case-sensitive: "image" gives 2 but "Image" gives 0. A null argument
            // never equals a constant's type.
            if (t.type.equals(type)) {
                return t.value;
            }
        }
        return 0;
    }
}
