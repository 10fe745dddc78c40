// Stand-in for the cloud data service's client SDK: progress and result of BmobFile.uploadblock.
package cn.bmob.v3.listener;

public abstract class UploadFileListener {
    public abstract void onSuccess();

    public abstract void onProgress(Integer percent);

    public abstract void onFailure(int code, String msg);
}
