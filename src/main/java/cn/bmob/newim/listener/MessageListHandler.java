/*
 * Delivers events as one list per call rather than one call per event.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;

import java.util.List;

/**
 * 列表消息监听器：在主线程接收一批消息事件（在线消息为一条，离线消息为全部）
 */
public interface MessageListHandler {

    void onMessageReceive(List<MessageEvent> list);
}
