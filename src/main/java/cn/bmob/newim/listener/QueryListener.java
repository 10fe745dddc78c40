/*
 * internalDone forwards to done; the error-only overload passes a null result, so done must check
 * e before using the string.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 查询（如服务器地址）的回调，成功时带回查询到的字符串
 */
public abstract class QueryListener implements IListener {

    public abstract void done(String result, BmobException e);

    public void internalDone(String result, BmobException e) {
        done(result, e);
    }

    public void internalDone(BmobException e) {
        done(null, e);
    }
}
