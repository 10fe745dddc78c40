/*
 * Apps subclass it to receive events. internalPost routes each event to the matching abstract
 * method, picked at compile time by whether the argument is a MessageEvent or an
 * OfflineMessageEvent.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;

/**
 * 默认消息处理器：应用通过BmobIM.registerDefaultMessageHandler注册，接收在线消息和离线消息
 */
public abstract class BmobIMMessageHandler {

    /**
     * 接收到一条在线消息
     */
    public abstract void onMessageReceive(MessageEvent event);

    /**
     * 连接时接收到的离线消息，按发送者分组
     */
    public abstract void onOfflineReceive(OfflineMessageEvent event);

    public void internalPost(MessageEvent event) {
        onMessageReceive(event);
    }

    public void internalPost(OfflineMessageEvent event) {
        onOfflineReceive(event);
    }
}
