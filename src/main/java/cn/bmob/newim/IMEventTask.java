/*
 * Delivers one received event: run first passes it to the default message handler, then turns it
 * into a list of MessageEvent objects for each registered list listener and calls that listener's
 * onMessageReceive on the main thread.
 */
package cn.bmob.newim;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.event.IMEvent;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.MessageListHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class IMEventTask implements Runnable {

    private IMEvent event;

    IMEventTask(IMEvent event) {
        this.event = event;
    }


    @Override
    public final void run() {
        // Throwing here ends the task before any list listener is reached, so the event is not
        // delivered to them.
        if (BmobIM.mDefaultHandler == null) {
            throw new RuntimeException("defaultMessageHandler is null. You must call BmobIM.registerDefaultMessageHandler(BmobIMMessageHandler handler) method in your Application class");
        }
        // Only these two event types are accepted; any other IMEvent throws.
        if (event instanceof MessageEvent) {
            BmobIM.mDefaultHandler.internalPost((MessageEvent)event);
        } else if(event instanceof OfflineMessageEvent){
            BmobIM.mDefaultHandler.internalPost((OfflineMessageEvent)event);
        }else{
            throw new RuntimeException("this event is not support");
        }
        // Iterating a synchronized list needs the list's own lock; holding it also stops add or
        // remove calls from changing the list mid-loop.
        synchronized (BmobIM.instance.messageListeners) {//避免在使用的时候出现并发的问题
            for (MessageListHandler listener : BmobIM.instance.messageListeners) {
                // A fresh list is built for each listener, so no two listeners share a list. An
                // offline event's map is flattened into one list, and a null or empty map yields
                // nothing, which skips that listener.
                final List<MessageEvent> msgEvents = new ArrayList<MessageEvent>();
                if (event instanceof MessageEvent) {
                    msgEvents.add((MessageEvent) event);
                } else if (event instanceof OfflineMessageEvent) {
                    Map<String, List<MessageEvent>> events = ((OfflineMessageEvent) event).getEventMap();
                    if (events != null && events.size() > 0) {
                        msgEvents.addAll(IMUtils.flattenMessages(events));
                    }
                }
                if (msgEvents.size() > 0) {
                    // Listeners are always called on the main thread: from the executor thread the
                    // call is posted to the main looper, and it runs inline only if run is already
                    // on the main thread.
                    if(!IMUtils.isMainThread()){
                        new Handler(Looper.getMainLooper()).post(new MessageDeliveryTask(BmobIM.instance, listener,msgEvents) );
                    }else {
                        listener.onMessageReceive(msgEvents);
                    }
                }
            }
        }
    }
}
