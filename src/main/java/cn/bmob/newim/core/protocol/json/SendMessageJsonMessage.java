/*
 * Turns a BmobIMMessage into the UTF-8 JSON body of a send request, with recipient, type, subtype,
 * content and extra. The fields are copied at construction, so later changes to the message are
 * not seen.
 */
package cn.bmob.newim.core.protocol.json;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.util.IMLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageJsonMessage extends SerializableJsonMessage {


    private static final long serialVersionUID = 1L;

    private String toId;
    private String type;
    private String content;
    private String extra;
    private int subType;

    public SendMessageJsonMessage(BmobIMMessage bmobIMMessage) {
        this.toId = bmobIMMessage.getToId();
        this.type = bmobIMMessage.getMsgType();
        this.content = bmobIMMessage.getContent();
        this.extra = bmobIMMessage.getExtra();
        // subType carries the message's conversation type.
        this.subType = bmobIMMessage.getConversationType();
    }

    @Override
    public final byte[] toBytes() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(keyToId, toId);
            jsonObject.put(keyType, type);
            jsonObject.put(keySubType, subType);
            jsonObject.put(keyContent, content);
            jsonObject.put(keyExtra, extra);
            // Logs the full outgoing JSON, content included, at debug level.
            IMLogger.debug("send json:" + jsonObject.toString());
        } catch (JSONException e) {
            // Null string fields are dropped by put, and a JSONException is only logged, so the
            // sent body may lack keys.
            e.printStackTrace();
        }
        return IMUtils.toUtf8Bytes(jsonObject.toString());
    }
}
