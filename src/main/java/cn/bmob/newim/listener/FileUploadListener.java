/*
 * Abstract upload callback whose internal methods forward to done and onProgress; the error-only
 * internalDone passes a null URL to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 文件上传的回调：成功时带回文件的远程地址，上传中回调进度
 */
public abstract class FileUploadListener implements IListener {

    public abstract void done(String remoteUrl, BmobException e);

    public abstract void onProgress(int progress);

    public void internalDone(String remoteUrl, BmobException e) {
        done(remoteUrl, e);
    }

    public void internalDone(BmobException e) {
        done(null, e);
    }

    public void internalProgress(int progress) {
        onProgress(progress);
    }
}
