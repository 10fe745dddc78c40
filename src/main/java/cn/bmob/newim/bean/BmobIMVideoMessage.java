/*
 * Models a video message on top of the file message type, adding a duration. buildFromDB rebuilds
 * one from a stored generic message: the duration is read from a JSON extra under metaData and
 * rounded to whole units, and a non-local message takes its remote URL from the content.
 * getFileMetaData builds the metaData map, either from a known duration or by inspecting the local
 * file.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.util.IMLogger;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**视频消息
 */
public class BmobIMVideoMessage extends BmobIMFileMessage {

    /**
     * 0 means "unknown"; getFileMetaData then falls back to reading the local file.
     */
    private double duration;

    /**
     * 默认构造函数
     */
    public BmobIMVideoMessage() {}

    /**
     * 构造函数，包括文件本地地址路径
     * @param localPath
     */
    public BmobIMVideoMessage(String localPath) {
        super(localPath);
    }

    /**
     * 构造函数，包括文件本地地址路径的File实例
     * @param file
     */
    public BmobIMVideoMessage(File file) {
        super(file);
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.VIDEO.getType();
    }

    /**将父类包装为儿子类的对象
     * @param msg
     * @return BmobIMVideoMessage
     */
    private static BmobIMVideoMessage wrap(BmobIMMessage msg){
        // Rejects anything not already typed VIDEO, so a mislabelled object is never produced.
        if(!msg.getMsgType().equals(BmobIMMessageType.VIDEO.getType())){
            throw new RuntimeException("msg type is not video");
        }
        BmobIMVideoMessage obj = new BmobIMVideoMessage();
        obj.setId(msg.getId());
        obj.setFromId(msg.getFromId());
        obj.setToId(msg.getToId());
        obj.setMsgType(msg.getMsgType());
        obj.setCreateTime(msg.getCreateTime());
        obj.setUpdateTime(msg.getUpdateTime());
        obj.setContent(msg.getContent());
        obj.setExtra(msg.getExtra());
        obj.setConversationId(msg.getConversationId());
        obj.setConversationType(msg.getConversationType());
        obj.setSendStatus(msg.getSendStatus());
        obj.setReceiveStatus(msg.getReceiveStatus());
        // Failures here are swallowed, so the wrapper is still returned; if the conversation copy
        // throws, the user info is skipped as well.
        try {
            obj.setBmobIMConversation(msg.getBmobIMConversation());
            obj.setBmobIMUserInfo(msg.getBmobIMUserInfo());
        }catch (Exception e){}
        obj.setCkeyId(msg.getCkeyId());
        obj.setUKeyId(msg.getUKeyId());
        obj.setIsTransient(false);
        return obj;
    }

    /**将父类消息转换为BmobIMVideoMessage对象
     * @param msg
     * @return BmobIMVideoMessage
     */
    public static BmobIMVideoMessage buildFromDB(boolean isLocal, BmobIMMessage msg){
        BmobIMVideoMessage video = wrap(msg);
        try {
            String extraStr = msg.getExtra();
            if(!TextUtils.isEmpty(extraStr)){
                JSONObject extra = new JSONObject(extraStr);
                String metaData = extra.getString("metaData");
                if(!TextUtils.isEmpty(metaData)){
                    JSONObject meta = new JSONObject(metaData);
                    // Rounded half-up to scale 0. For example, 12.5 becomes 13.0 and 12.4 becomes
                    // 12.0. A missing key throws, is caught below, and leaves the duration at 0.
                    double duration = meta.getDouble("duration");
                    video.setDuration(new BigDecimal(duration).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue());
                } else {
                    IMLogger.debug("BmobIMVideoMessage的extra中metaData为空");
                }
            } else {
                IMLogger.debug("BmobIMVideoMessage的extra为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a received (non-local) message, the content holds the remote URL. A local message
        // gets no remote URL here.
        if(!isLocal){
            video.setRemoteUrl(msg.getContent());
        }
        return video;
    }

    /**附加的文件或音频消息的内容
     * @return
     */
    protected Map<String,Object> getFileMetaData(){
        // A positive duration wins. The map then carries only that duration, with no file size.
        if(getDuration()>0){
            if(attr==null){
                attr = new HashMap<String,Object>();
            }
            attr.clear();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("duration", duration);
            attr.put("metaData", data);
            return attr;
        } else if(!TextUtils.isEmpty(localPath)){
            if(attr==null){
                attr = new HashMap<String,Object>();
            }
            attr.clear();
            //获取本地媒体文件的信息
            File file = new File(localPath);
            Map<String, Object> data = IMUtils.getMediaInfo(file);
            data.put("size", file.length());//文件大小
            attr.put("metaData", data);
            return attr;
        }
        // Null when there is neither a duration nor a local path.
        return null;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
