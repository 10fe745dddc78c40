/*
 * Records the result of a send in the local store and then notifies the caller. For a first send,
 * the conversation's update time is set to the message time and saved, whatever the outcome. On
 * success, the message is saved as SENDED and its creation time is kept as the sync version. A
 * failed first send is saved as SENDFAILED, while a failed resend leaves the stored record as it
 * was. internalFinish runs once at the end on both paths.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.PrefsStore;
import cn.bmob.v3.exception.BmobException;

/**发送消息结果保存到本地
 */
final class SendResultSaveListener extends MessageListener {

    private BmobIMConversation conversation;
    private MessageSendListener listener;
    private boolean isResend;
    private BmobIMMessage message;
    private String uid;
    private String prefix;

    SendResultSaveListener(BmobIMConversation conversation, boolean isResend, BmobIMMessage message, String uid, String prefix, MessageSendListener listener) {
        this.conversation = conversation;
        this.isResend = isResend;
        this.message = message;
        this.uid = uid;
        this.prefix = prefix;
        this.listener = listener;
    }

    @Override
    public final void done(BmobException e){
        // Runs before the result is examined, so even a failed first send moves the conversation's
        // update time to this message's creation time.
        if(!isResend){
            conversation.updateTime = message.getCreateTime();
            BmobIMDBManager.getInstance(uid).insertOrReplaceConversation(conversation);
        }
        if(e == null){
            // Applies only to IMAGE and VOICE messages with a non-empty prefix. For example,
            // prefix "p" and content "abc" are stored as "p&abc".
            if((message.getMsgType().equals(BmobIMMessageType.IMAGE.getType())
                    || message.getMsgType().equals(BmobIMMessageType.VOICE.getType()))
            && !TextUtils.isEmpty(prefix)){
                //内容前拼接前缀，规则为：前缀+"&"+内容
                message.setContent(prefix +"&"+ message.getContent());
            }
            IMLogger.debug("save content to db:"+message.getContent());
            // The status is set before saving so the stored row reads SENDED.
            message.setSendStatus(BmobIMSendStatus.SENDED.getStatus());
            BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(message);
            //保存最新的消息时间作为版本号
            PrefsStore.getInstance(uid).putLong(BmobIMClient.SP_VERSION, message.getCreateTime());
            listener.internalDone(message, null);
        } else {
            // A failed resend skips both the prefixing and the save, so the record already in the
            // database keeps its earlier state.
            if(!isResend){
                if((message.getMsgType().equals(BmobIMMessageType.IMAGE.getType())
                        || message.getMsgType().equals(BmobIMMessageType.VOICE.getType()))
                && !TextUtils.isEmpty(prefix)){
                    //内容前拼接前缀，规则为：前缀+"&"+内容
                    message.setContent(prefix +"&"+ message.getContent());
                }
                message.setSendStatus(BmobIMSendStatus.SENDFAILED.getStatus());
                BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(message);
            }
            listener.internalDone(message, e);
        }
        listener.internalFinish();
    }
}
