/*
 * internalDone forwards to done. The error-only overload also passes a null list, so a null list
 * means failure only when e is non-null.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 获取离线消息的回调：成功时带回已保存的离线消息事件，没有离线消息时列表为null
 */
public abstract class OfflineMessagesQueryListener implements IListener {

    public abstract void done(List<MessageEvent> list, BmobException e);

    public void internalDone(List<MessageEvent> list, BmobException e) {
        done(list, e);
    }

    public void internalDone(BmobException e) {
        done(null, e);
    }
}
