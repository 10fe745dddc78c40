package cn.bmob.newim.event;

/**
 * 分发给应用的事件（在线消息或离线消息），见BmobIM.handerMessage
 */
public interface IMEvent {
}
