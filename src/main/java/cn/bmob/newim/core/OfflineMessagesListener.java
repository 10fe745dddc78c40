/*
 * Finishes login after offline messages are fetched. A non-empty list is grouped by user id and
 * dispatched as one OfflineMessageEvent carrying the total count. An empty list or a query error
 * is only logged. In every case the connect listener is then told the login succeeded for the user
 * id.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import java.util.List;
import java.util.Map;

final class OfflineMessagesListener extends OfflineMessagesQueryListener {

    private ConnectListener connectListener;
    private String userId;
    OfflineMessagesListener(BmobIMClient client, ConnectListener connectListener, String userId){
        this.connectListener = connectListener;
        this.userId = userId;
    }

    @Override
    public final void done(List<MessageEvent> list, BmobException exception) {
        if(exception == null){
            if(list!=null&&list.size()>0){
                IMLogger.debug("offline size:" + list.size());
                //这里通知通过回调统计有多少个未读消息
                //SDK内部提供OfflineMessageEvent
                Map<String, List<MessageEvent>> map = IMUtils.groupByUserId(list);
                // The count is the list size, for example 5 for five messages, however many groups
                // the map holds.
                BmobIM.handerMessage(new OfflineMessageEvent(list.size(), map));
            }else{
                IMLogger.info("no offline");
            }
        }else{
            try {
                IMLogger.info("msg:"+exception.getMessage()+",code:"+exception.getErrorCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed offline query does not fail the login: this runs whatever the exception was,
        // passing a null error.
        if(connectListener!=null){
            //登录成功
            connectListener.internalDone(userId, null);
        }else{
            IMLogger.debug("BmobIMClient-->connect:成功");
        }
    }
}
