/*
 * Image message. buildFromDB rebuilds one from a stored generic message by deciding whether its
 * content is a remote URL or a local path. getFileMetaData reads only the image bounds and MIME
 * type, without decoding pixels, and supplies the metadata that the conversation's createExtra
 * copies into the message's extra map.
 */
package cn.bmob.newim.bean;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 *         图片消息
 */
public class BmobIMImageMessage extends BmobIMFileMessage {

    public BmobIMImageMessage(){
    }

    public BmobIMImageMessage(String localPath) {
        super(localPath);
    }

    public BmobIMImageMessage(File file) {
        super(file);
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.IMAGE.getType();
    }

    /**
     * Rejects any message whose type is not the image type, then copies its fields through parse.
     */
    private BmobIMImageMessage(BmobIMMessage msg) {
        if (!msg.getMsgType().equals(BmobIMMessageType.IMAGE.getType())) {
            throw new RuntimeException("msg type is not image");
        }
        super.parse(msg);
    }

    /**
     * 根据数据库中的消息构建图片消息
     *
     */
    public static BmobIMImageMessage buildFromDB(boolean isLocalSender, BmobIMMessage msg) {
        BmobIMImageMessage image = new BmobIMImageMessage(msg);
        // For a received message, content is always taken as the remote URL.
        if (!isLocalSender) {
            image.setRemoteUrl(msg.getContent());
        } else {
            String content = image.getContent();
            if (content.startsWith("http")) {
                image.setRemoteUrl(content);
            } else {
                if (content.contains("&")) {
                    content = content.split("&")[0];
                }
                image.setLocalPath("file:///" + content);
            }
        }
        return image;
    }

    /** 获取图片的元数据（format、width、height、size），本地路径为空时返回null
     * @return
     */
    protected Map<String, Object> getFileMetaData() {
        // Returns null for an empty local path, so no metaData is added to extra.
        if (!TextUtils.isEmpty(localPath)) {
            if (attr == null) {
                attr = new HashMap<String, Object>();
            }
            // attr is reused and cleared on each call, so the returned map holds only the freshly
            // read metaData entry.
            attr.clear();
            File file = new File(localPath);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills outWidth, outHeight and outMimeType
            // without allocating the bitmap. If the file cannot be decoded, the width and height
            // are -1 and the MIME type is null.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            int imageWidth = opts.outWidth;
            int imageHeight = opts.outHeight;
            String mime = opts.outMimeType;
            Map<String, Object> metaData = new HashMap<String, Object>();
            metaData.put("format", mime);
            metaData.put("width", imageWidth);
            metaData.put("height", imageHeight);
            // File.length() yields 0 when the file does not exist.
            metaData.put("size", file.length());
            attr.put("metaData", metaData);
            return attr;
        }
        return null;
    }
}
