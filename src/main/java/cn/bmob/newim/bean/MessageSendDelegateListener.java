/*
 * Adapts a send completion that carries only an error into the two-argument MessageSendListener
 * callback, adding the message that was supplied when the delegate was built.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

/**发送消息的监听器代理类
 */
final class MessageSendDelegateListener extends MessageListener {

    private MessageSendListener listener;
    private BmobIMMessage message;

    MessageSendDelegateListener(BmobIMConversation conversation, MessageSendListener listener, BmobIMMessage message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void done(BmobException e){
        // The same stored message is passed on every call, paired with the error, which may be
        // null on success.
        listener.done(message, e);
    }
}
