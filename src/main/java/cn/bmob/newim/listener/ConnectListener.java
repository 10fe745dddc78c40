/*
 * internalDone forwards to done; the error-only overload sends a null uid, so done should read uid
 * only when e is null.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 连接服务器的回调：成功时带回连接的用户id
 */
public abstract class ConnectListener implements IListener {

    public abstract void done(String uid, BmobException e);

    public void internalDone(String uid, BmobException e) {
        done(uid, e);
    }

    public void internalDone(BmobException e) {
        done(null, e);
    }
}
