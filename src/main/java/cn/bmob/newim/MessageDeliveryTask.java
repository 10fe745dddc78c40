/*
 * Holds one listener and its event list so that listener's onMessageReceive can run later, when
 * IMEventTask posts it to the main looper.
 */
package cn.bmob.newim;

import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.MessageListHandler;

import java.util.List;

final class MessageDeliveryTask implements Runnable {

    private MessageListHandler handler;
    private List<MessageEvent> messages;

    MessageDeliveryTask(BmobIM bus, MessageListHandler handler, List<MessageEvent> messages) {
        this.handler = handler;
        this.messages = messages;
    }

    @Override
    public final void run() {
        handler.onMessageReceive(messages);
    }
}
