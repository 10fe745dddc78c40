/*
 * Continues a resend once its file has been uploaded. On success, the remote URL becomes the
 * message content, and processSend runs with the resend flag set. On failure, the send listener
 * receives the error and is finished, and the stored message status is left untouched.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

/**重发时文件上传的监听器代理类，假如上传失败，直接回调失败
 * 假如上传成功，则调用processSend（）实际发送消息
 */
final class FileUploadResendListener extends FileUploadListener {

    private BmobIMConversation conversation;
    private BmobIMMessage message;
    private MessageSendListener listener;
    private String uid;
    private String localPath;

    FileUploadResendListener(BmobIMConversation conversation, BmobIMMessage message, String uid, String localPath, MessageSendListener listener) {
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
            // The content must hold the remote URL before processSend, because that is what gets
            // sent. Passing true marks the call as a resend.
            conversation.processSend(true,uid, localPath, message, listener);
        } else {
            // internalDone delivers the error before internalFinish, so the listener sees the
            // result before the finish signal.
            listener.internalDone(message, e);
            listener.internalFinish();
        }
    }

    @Override
    public final void onProgress(int progress) {
        listener.internalProgress(progress);
    }
}
