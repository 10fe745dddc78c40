/*
 * Turns an asynchronous send into a result a waiting thread can collect. On success, the sent
 * message is placed in result.t; on error, result.t keeps its previous value.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.OperationListener;
import cn.bmob.v3.exception.BmobException;

import java.util.concurrent.CountDownLatch;

/**同步发送消息的监听器代理
 */
final class SyncMessageSendListener extends MessageSendListener {

    private OperationListener.Result result;
    private CountDownLatch latch;

    SyncMessageSendListener(BmobIMConversation conversation, OperationListener.Result result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void done(BmobIMMessage msg, BmobException e) {
        if(e == null){
            result.t = msg;
        }
        // Counts down on both paths, so a thread waiting on the latch wakes even when sending
        // fails.
        latch.countDown();
    }
}
