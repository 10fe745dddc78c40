/*
 * Continues a first-time send once its file has been uploaded. On success, the remote URL becomes
 * the content, and processSend runs as a normal, non-resend send. On failure, the message is saved
 * with status UPLOADAILED, the error is reported, and the listener is finished.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

/**文件上传的监听器代理类，假如上传失败，直接将对应的消息状态设为失败
 * 假如上传成功，则调用processSend（）实际发送消息
 */
final class FileUploadSendListener extends FileUploadListener {

    private BmobIMConversation conversation;
    private BmobIMMessage message;
    private String uid;
    private String localPath;
    private MessageSendListener listener;

    FileUploadSendListener(BmobIMConversation conversation, BmobIMMessage message, String uid, String localPath, MessageSendListener listener) {
        this.conversation = conversation;
        this.message = message;
        this.uid = uid;
        this.localPath = localPath;
        this.listener = listener;
    }

    @Override
    public final void done(String remoteUrl, BmobException e) {
        if(e == null) {
            message.setContent(remoteUrl);
            // false marks this as a first send. The content was just replaced with the remote URL
            // that will be delivered.
            conversation.processSend(false,uid, localPath, message,listener);
        } else {
            // The failed state (code 5) is written to the local database before the callback, so
            // the caller can already see the stored failure when notified.
            message.setSendStatus(BmobIMSendStatus.UPLOADAILED.getStatus());
            BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(message);
            listener.internalDone(message, e);
            // Called after internalDone on the failure path only; on success, processSend takes
            // over the listener.
            listener.internalFinish();
        }
    }

    @Override
    public final void onProgress(int progress) {
        listener.internalProgress(progress);
    }
}
