/*
 * Adapts the SDK's upload callbacks to a FileUploadListener. Progress passes straight through, and
 * the upload's outcome is reported through internalDone.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UploadFileListener;

/**文件上传的监听器代理类
 */
final class BmobFileUploadForwarder extends UploadFileListener {
    private BmobIMFileMessage message;
    private FileUploadListener listener;

    BmobFileUploadForwarder(BmobIMFileMessage message, FileUploadListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess() {
        // The URL is read from the message's bmobFile after the upload completes, and the null
        // second argument marks success.
        listener.internalDone(message.bmobFile.getFileUrl(BmobIM.appContext), null);
    }

    @Override
    public final void onFailure(int code, String msg) {
        // The numeric code and text are wrapped into a single BmobException, so the listener sees
        // only the error form.
        listener.internalDone(new BmobException(code, msg));
    }

    @Override
    public final void onProgress(Integer progress) {
        listener.internalProgress(progress);
    }
}
