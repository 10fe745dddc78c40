/*
 * Base class for messages that carry a file, identified by a remote URL or a local path. Building
 * one from a path or File also wraps it in a BmobFile, which upload sends with uploadblock; the
 * result reaches the caller through BmobFileUploadForwarder. Subclasses keep their metadata in
 * attr.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;

import java.io.File;
import java.util.Map;

/**
 *         文件消息基类
 */
public class BmobIMFileMessage extends BmobIMExtraMessage {

    /** 远程地址
     */
    protected String remoteUrl;
    /** 本地地址
     */
    protected String localPath;
    /** 添加的属性
     */
    protected Map<String, Object> attr;
    /**
     * Set only by the path and File constructors, so instances made with the no-arg constructor
     * cannot upload.
     */
    protected BmobFile bmobFile;
    public BmobIMFileMessage() {
    }

    public BmobIMFileMessage(String localPath) {
        this(new File(localPath));
    }

    public BmobIMFileMessage(File file) {
        this.localPath = file.getPath();
        this.bmobFile = new BmobFile(file);
    }

    /**
     * Reports false for every file message, whatever the inherited flag field holds.
     */
    @Override
    public boolean isTransient() {
        return false;
    }

    /**
     * 上传文件
     *
     * @param listener
     */
    public void upload(final FileUploadListener listener) {
        // A missing BmobFile is reported to the listener as ERROR_SDK_PARAMS_NULL instead of
        // throwing.
        if (bmobFile == null) {
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "bmobFile is null"));
        } else {
            bmobFile.uploadblock(BmobIM.appContext, new BmobFileUploadForwarder(this,listener));
        }
    }

    public BmobFile getBmobFile() {
        return bmobFile;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

}
