/*
 * Receives a conversation loaded from the local database and caches it in the client's
 * conversation map keyed by conversation id, replacing any earlier entry with that id. It then
 * passes the conversation to the listener, if any, with a null error.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.ConversationListener;

final class ConversationQueryCallback implements BmobIMDBManager.DBQueryCallback{

    private BmobIMClient client;
    private ConversationListener listener;

    ConversationQueryCallback(BmobIMClient client, ConversationListener listener){
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void done(BmobIMConversation c) {
        client.conversations.put(c.getConversationId(), c);
        if(listener != null){
            listener.internalDone(c, null);
        }
    }

}
