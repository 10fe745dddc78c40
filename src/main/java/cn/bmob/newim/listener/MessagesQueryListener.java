/*
 * internalDone forwards the query result to done. The error-only overload, which overrides
 * BmobListener's hook, passes a null list, so done must test e first.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.BmobListener;

import java.util.List;

/**
 * 查询本地消息记录的回调
 */
public abstract class MessagesQueryListener extends BmobListener implements IListener {

    public abstract void done(List<BmobIMMessage> list, BmobException e);

    public void internalDone(List<BmobIMMessage> list, BmobException e) {
        done(list, e);
    }

    @Override
    public void internalDone(BmobException e) {
        done(null, e);
    }
}
