/*
 * Parses one incoming message object into version, sender, type, subtype, content and extra,
 * failing as soon as any of them is missing.
 */
package cn.bmob.newim.core.protocol.json;

import org.json.JSONObject;

/**
 * ReceivedMessage
 *
 * @description: 接收到的消息bean （json 解析生成bean）
 */
public final class ReceivedMessage extends JsonMessage {

    /**
     * version 当前消息的版本
     */
    private long version;
    /**
     * fromId 消息发送者id
     */
    private String fromId;
    /**
     * type 消息类型
     */
    private String type;
    /**
     * content 消息内容
     */
    private String content;


    /**
     * extra 附加消息
     */
    private String extra;

    /**
     * subType 消息子类型
     */
    private int subType;


    /**
     * All six keys are required. A missing or non-convertible value makes the JSONException escape
     * this constructor unchanged, even though the constructor declares no checked exception, so
     * callers must catch it broadly.
     */
    public ReceivedMessage(JSONObject jsonObj) {
        try {
            version = jsonObj.getLong(keyVersion);
            fromId = jsonObj.getString(this.keyFromId);
            type = jsonObj.getString(this.keyType);
            subType = jsonObj.getInt(this.keySubType);
            content = jsonObj.getString(this.keyContent);
            extra = jsonObj.getString(this.keyExtra);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final long getVersion() {
        return version;
    }

    public final String getFromId() {
        return fromId;
    }

    public final String getContent() {
        return content;
    }

    public final String getType() {
        return type;
    }


    public final String getExtra() {
        return extra;
    }


    public final int getSubType() {
        return subType;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable passes through without wrapping. The declared return value is never
        // produced; it only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
