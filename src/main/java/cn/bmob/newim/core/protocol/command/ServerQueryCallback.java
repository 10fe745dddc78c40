/*
 * Parses the reply of the server lookup. When "ok" equals "yes", it saves the heartbeat interval
 * and hands the server address to the listener; otherwise it reports the reply's msg text.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.newim.util.PrefsStore;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONObject;

final class ServerQueryCallback extends AsyncHttpClient.StringCallback {
    private QueryListener listener;

    ServerQueryCallback(CommandManager commandManager,QueryListener queryListener){
        this.listener=queryListener;
    }

    @Override
    public final void onCompleted(Exception e,
                            AsyncHttpResponse asyncHttpResponse, String s) {
        if (e != null) {
            listener.internalDone(new BmobException(e));
        } else {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // getString throws if ok is missing, so a body without it is reported as an error
                // through the catch; the comparison with "yes" is case-sensitive.
                String ok = jsonObject.getString("ok");
                if (ok.equals("yes")) {
                    // optString and optLong do not throw, so a reply without handshakeTime stores
                    // 0 as the heartbeat value before the server is passed on.
                    String server= jsonObject.optString("server");
                    long handshakeTime= jsonObject.optLong("handshakeTime");
                    //将服务器获取到的心跳写入本地
                    PrefsStore.getInstance(BmobIMClient.PREF_NAME).putLong(BmobIMClient.SP_HANDSHAKE, handshakeTime);
                    listener.internalDone(server,null);
                }else {
                    // Failure replies must carry msg; without it, the catch reports the JSON error
                    // instead.
                    String msg= jsonObject.getString("msg");
                    listener.internalDone(new BmobException(msg));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                listener.internalDone(new BmobException(e1));
            }
        }
    }
}
