/*
 * Forwards each status change with its exception to done; unlike the other listeners, it has no
 * error-only overload.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.core.ConnectionStatus;
import cn.bmob.v3.exception.BmobException;

/**
 * 连接状态变化的回调
 */
public abstract class ConnectStatusChangeListener implements IListener {

    public abstract void done(ConnectionStatus status, BmobException e);

    public void internalDone(ConnectionStatus status, BmobException e) {
        done(status, e);
    }
}
