/*
 * Overrides BmobListener's internalDone so each result reaches the app's abstract done unchanged.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.BmobListener;

/**
 * 消息操作（发送、清空等）的结果回调，成功时异常为null
 */
public abstract class MessageListener extends BmobListener implements IListener {

    public abstract void done(BmobException e);

    @Override
    public void internalDone(BmobException e) {
        done(e);
    }
}
