/*
 * Bundles one received message with its conversation and sender info. The constructor stores the
 * three references as given, without null checks, and the getters return them unchanged.
 */
package cn.bmob.newim.event;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

/**
 * 一条接收到的消息：消息本身、所属会话和发送者的用户信息
 */
public class MessageEvent implements IMEvent {

    /**
     * Set only in the constructor with no setters, so the references never change after creation.
     */
    private BmobIMMessage message;
    private BmobIMConversation conversation;
    private BmobIMUserInfo fromUserInfo;

    public MessageEvent(BmobIMMessage message, BmobIMConversation conversation, BmobIMUserInfo fromUserInfo) {
        this.message = message;
        this.conversation = conversation;
        this.fromUserInfo = fromUserInfo;
    }

    public BmobIMMessage getMessage() {
        return message;
    }

    public BmobIMConversation getConversation() {
        return conversation;
    }

    public BmobIMUserInfo getFromUserInfo() {
        return fromUserInfo;
    }
}
