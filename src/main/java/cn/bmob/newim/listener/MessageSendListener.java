/*
 * Relays the stages of a send to the app, with internalStart, internalProgress, internalDone and
 * internalFinish each forwarding to one hook. Only done is abstract; the other hooks are empty, so
 * apps override just the ones they need. The class forwards calls as they arrive and enforces no
 * order among them.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.BmobListener;

/**
 * 发送消息的回调：开始（消息已存入本地）、文件上传进度、结果、结束
 */
public abstract class MessageSendListener extends BmobListener implements IListener {

    public abstract void done(BmobIMMessage msg, BmobException e);

    /**
     * 消息已存入本地、即将发送时回调，可选择重写
     */
    public void onStart(BmobIMMessage msg) {
    }

    /**
     * 文件消息上传进度，可选择重写
     */
    public void onProgress(int value) {
    }

    /**
     * 发送流程结束（成功或失败之后）时回调，可选择重写
     */
    public void onFinish() {
    }

    public void internalStart(BmobIMMessage msg) {
        onStart(msg);
    }

    public void internalProgress(int value) {
        onProgress(value);
    }

    public void internalDone(BmobIMMessage msg, BmobException e) {
        done(msg, e);
    }

    /**
     * Errors found before a message is built (checks of the message or the client) come here
     * without a message.
     */
    @Override
    public void internalDone(BmobException e) {
        done(null, e);
    }

    public void internalFinish() {
        onFinish();
    }
}
