/*
 * Handles the HTTP reply of the offline-message query for one user. A transport error, a non-200
 * status or any parsing failure reaches the listener as a BmobException. A 200 body is either a
 * notice carrying only a version, which is stored, or a results array turned into message events.
 * The stored version, kept in preferences named after the uid, is what CommandManager sends on the
 * next query, so each successful fetch moves the starting point forward.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.PrefsStore;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineMessagesCallback extends AsyncHttpClient.StringCallback {

    private OfflineMessagesQueryListener listener;

    private String uid;

    OfflineMessagesCallback(CommandManager manager,OfflineMessagesQueryListener listener,String uid){
        this.listener=listener;
        this.uid=uid;
    }

    @Override
    public final void onCompleted(Exception e,
                            AsyncHttpResponse asyncHttpResponse, String s) {
        if(e!=null){
            listener.internalDone(new BmobException(e));
        }else{
            try {
                int statusCode= asyncHttpResponse.code();
                if(statusCode==200){
                    // Logs the whole reply body at error level before parsing.
                    IMLogger.error(s);
                    JSONObject jsonObject = new JSONObject(s);
                    //如果包含type字段，则表明data是空的,否则是有值的
                    if(jsonObject.has("type")){
                        // A reply with a type field holds no messages: only its version is saved,
                        // and the listener is told the fetch finished with no error.
                        long version = jsonObject.getLong("version");
                        PrefsStore.getInstance(uid).putLong(BmobIMClient.SP_VERSION, version);
                        listener.internalDone(null);
                    }else{
                        // getJSONArray throws when results is missing or is not an array, and that
                        // exception lands in the catch below.
                        JSONArray data = jsonObject.getJSONArray("results");
                        List<MessageEvent> offlineMessages = new ArrayList<MessageEvent>();
                        if (data != null && data.length() > 0) {
                            JSONObject jsonMsg;
                            MessageEvent messageEvent;
                            BmobIMMessage bmobIMMessage;
                            int size = data.length();
                            // Messages are converted in array order, and the last entry's create
                            // time becomes the new stored version; with three results, for
                            // example, the version ends up at the third one's time.
                            for (int i = 0; i < size; ++i) {
                                jsonMsg = data.getJSONObject(i);
                                bmobIMMessage = new BmobIMMessage(jsonMsg);
                                if (i == size - 1) {//最后一条消息的create-timestamp就是当前本地最新版本号
                                    PrefsStore.getInstance(uid).putLong(BmobIMClient.SP_VERSION, bmobIMMessage.getCreateTime());
                                }
                                // BmobIMClient builds or reuses the event for this uid and
                                // message, and that result is collected as-is.
                                messageEvent = BmobIMClient.getInstance().getOrCreateMessageEvent(uid, bmobIMMessage);
                                offlineMessages.add(messageEvent);
                            }
                        }
                        // An empty results array still reports success with an empty list and
                        // leaves the stored version unchanged.
                        listener.internalDone(offlineMessages,null);
                    }
                }else{
                    // Non-200 replies pass the status code and the raw body into the exception.
                    listener.internalDone(new BmobException(statusCode, s));
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                listener.internalDone(new BmobException(e1));
            }
        }
    }
}
