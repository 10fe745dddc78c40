/*
 * internalDone forwards to done; the error-only overload passes a null conversation, so done must
 * test e before using c.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.v3.exception.BmobException;

/**
 * 创建会话的回调
 */
public abstract class ConversationListener implements IListener {

    public abstract void done(BmobIMConversation c, BmobException e);

    public void internalDone(BmobIMConversation c, BmobException e) {
        done(c, e);
    }

    public void internalDone(BmobException e) {
        done(null, e);
    }
}
