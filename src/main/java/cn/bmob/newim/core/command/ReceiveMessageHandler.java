/*
 * Turns the body of a received-message packet into a BmobIMMessage and passes it to the app layer,
 * unless the current user's local database already holds that message. ReceiveDataHandler calls
 * handle with a Command whose packet it has just set. handle keeps that packet in a field, so that
 * getCommandId, which is called afterwards to remove the handler, can report the packet's id.
 */
package cn.bmob.newim.core.command;

import android.content.Context;
import android.util.Log;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.core.protocol.json.ReceivedMessage;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveMessageHandler implements CommandHandler {

    public ReceiveMessageHandler() {
    }

    /**
     * Set by handle and read by getCommandId, so getCommandId must only be called after handle.
     */
    private Packet packet;

    @Override
    public final short getCommandId() {
        return packet.getId();
    }

    @Override
    public final void handle(final Context context, final AsyncNetworkSocket socket, Command request) {
        packet = request.getPacket();
        try {
            byte[] bytes = packet.getBody();
            String json = new String(bytes, Charset.forName("utf-8"));
            try {
                IMLogger.debug("msg:" + json);
                JSONObject jsonObject = new JSONObject(json);
                BmobIMMessage message = new BmobIMMessage(new ReceivedMessage(jsonObject));
                // The conversation id is set to the sender's id before the duplicate check runs
                // and before the event is built from the message.
                message.setConversationId(message.getFromId());
                String currentUid = BmobIM.getInstance().getCurrentUid();
                if (!BmobIMDBManager.getInstance(currentUid).containMessage(message)) {
                    //检查当前的本地缓存里面是否存在该条消息，如果不存在，则交给app层处理
                    BmobIM.handerMessage(BmobIMClient.getInstance().getOrCreateMessageEvent(currentUid, message));
                } else {//不需要处理
                    Log.i("bmob", "local cache contain this msg:" + message.getConversationId() + "," + message.getMsgType() + "," + message.getContent());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                IMLogger.logException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            IMLogger.logException(e);
        }
    }
}
