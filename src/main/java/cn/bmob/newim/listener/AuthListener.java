/*
 * internalDone forwards to the app's done; the error-only overload passes a null socket, so done
 * must check e before using the socket.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

/**
 * 鉴权的回调：成功时带回已鉴权的socket
 */
public abstract class AuthListener implements IListener {

    public abstract void done(AsyncSocket socket, BmobException e);

    public void internalDone(AsyncSocket socket, BmobException e) {
        done(socket, e);
    }

    public void internalDone(BmobException e) {
        done(null, e);
    }
}
