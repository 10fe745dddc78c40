/*
 * Text message that reports the TEXT type and is never transient.
 */
package cn.bmob.newim.bean;

/**
 * 文本消息
 */
public class BmobIMTextMessage extends BmobIMExtraMessage {

    @Override
    public String getMsgType() {
        return BmobIMMessageType.TEXT.getType();
    }

    @Override
    public boolean isTransient() {
        return false;
    }

}
