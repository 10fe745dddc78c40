/*
 * Represents a voice message as a file message with a duration. Stored messages are rebuilt
 * through buildFromDB, which copies the generic fields, reads the rounded duration from the extra
 * JSON and, for received messages, takes the content as the remote URL. getFileMetaData builds the
 * map stored under the key metaData, from the known duration or, when none is set, from the local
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

/** 语音消息的子类
 */
public class BmobIMAudioMessage extends BmobIMFileMessage {

    /**
     * Zero means unknown, which makes getFileMetaData read the local file instead.
     */
    private double duration;//语音时长

    public BmobIMAudioMessage() {
    }

    public BmobIMAudioMessage(String localPath) {
        super(localPath);
    }

    public BmobIMAudioMessage(File file){
        super(file);
    }

    @Override
    public String getMsgType(){
        return BmobIMMessageType.VOICE.getType();
    }

    /**
     * 从db中取出的消息BmobIMMessage包装成消息类型的子类
     * @param message
     * @return
     */
    private static BmobIMAudioMessage wrap(BmobIMMessage message){
        // Rejects any stored message whose type is not the voice type, so buildFromDB also throws
        // for it.
        if(!message.getMsgType().equals(BmobIMMessageType.VOICE.getType())){
            throw new RuntimeException("msg type is not audio");
        }
        BmobIMAudioMessage audio =new BmobIMAudioMessage();
        audio.setId(message.getId());
        audio.setFromId(message.getFromId());
        audio.setToId(message.getToId());
        audio.setMsgType(message.getMsgType());
        audio.setCreateTime(message.getCreateTime());
        audio.setUpdateTime(message.getUpdateTime());
        audio.setContent(message.getContent());
        audio.setExtra(message.getExtra());
        audio.setConversationId(message.getConversationId());
        audio.setConversationType(message.getConversationType());
        audio.setSendStatus(message.getSendStatus());
        audio.setReceiveStatus(message.getReceiveStatus());
        // An exception from either setter is swallowed and skips the rest of this block, while the
        // fields already copied stay set.
        try {
            audio.setBmobIMConversation(message.getBmobIMConversation());
            audio.setBmobIMUserInfo(message.getBmobIMUserInfo());
        }catch (Exception e){
        }
        // A message loaded from storage is always marked non-transient.
        audio.setIsTransient(false);
        audio.setCkeyId(message.getCkeyId());
        audio.setUKeyId(message.getUKeyId());

        return audio;
    }

    /**将数据库的BmobIMMessage转化成BmobIMAudioMessage对象
     * @param isSender
     * @param msg
     * @return
     */
    public static BmobIMAudioMessage buildFromDB(boolean isSender, BmobIMMessage msg) {
        BmobIMAudioMessage message = wrap(msg);
        try {
            String extra = msg.getExtra();
            if (!TextUtils.isEmpty(extra)) {
                JSONObject json = new JSONObject(extra);
                // The extra must be a JSON object whose metaData value is itself a JSON string; a
                // missing key or bad JSON throws, is printed, and leaves duration at 0.
                String metaData = json.getString("metaData");
                if (!TextUtils.isEmpty(metaData)) {
                    JSONObject meta = new JSONObject(metaData);
                    BigDecimal bigDecimal = new BigDecimal(meta.getDouble("duration"));
                    // Rounds to a whole number, half up: 3.5 becomes 4.0 and 2.4 becomes 2.0.
                    bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);// 四舍五入
                    message.setDuration(bigDecimal.doubleValue());
                } else {
                    IMLogger.debug("BmobIMAudioMessage的extra中metaData为空");
                }
            } else {
                IMLogger.debug("BmobIMAudioMessage的extra为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a received message the content holds the remote file URL; for a sent one the remote
        // URL is not set here.
        if(!isSender){
            message.setRemoteUrl(msg.getContent());
        }
        return message;
    }

    protected Map<String, Object> getFileMetaData() {
        // With a known duration the map holds only duration; attr is cleared first so earlier
        // entries do not remain.
        if(getDuration()>0){
            if(this.attr==null)
                this.attr = new HashMap<>();
            this.attr.clear();
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("duration", duration);
            this.attr.put("metaData", metaData);
            return this.attr;
        }else{//如果初始化时没有传语音时长，则重新获取下
            if(!TextUtils.isEmpty(localPath)){
                if(this.attr==null)
                    this.attr = new HashMap<>();
                this.attr.clear();
                File file = new File(localPath);
                // Without a duration, the file is probed via IMUtils.getMediaInfo and its length
                // in bytes is added as size; with no local path, null is returned.
                Map<String, Object> metaData = IMUtils.getMediaInfo(file);
                metaData.put("size",file.length());
                this.attr.put("metaData", metaData);
                return this.attr;
            }
        }
        return null;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

}
