/*
 * Wraps a caller's message listener: any error code first goes to the client's handleConnectError,
 * then the result, error or null, is forwarded to the wrapped listener when present.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.listener.MessageListener;
import cn.bmob.v3.exception.BmobException;

final class MessageDoneListener extends MessageListener {

    private MessageListener messageListener;
    private BmobIMClient client;
    MessageDoneListener(BmobIMClient client, MessageListener listener){
        this.client = client;
        this.messageListener = listener;
    }

    @Override
    public final void done(BmobException e) {
        if(e!=null){
            client.handleConnectError(e.getErrorCode());
        }
        if(messageListener!=null){
            messageListener.done(e);
        }
    }
}
