/*
 * Passes the list and error of a local database message query straight to a MessagesQueryListener
 * through its internalDone method.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**消息查询监听器代理类
 */
final class MessagesQueryForwarder implements BmobIMDBManager.DBQueryListener {

    private MessagesQueryListener listener;

    MessagesQueryForwarder(BmobIMConversation conversation, MessagesQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public final void done(List<BmobIMMessage> list, BmobException e){
        listener.internalDone(list, e);
    }
}
