/*
 * Models a location message that carries an address and a latitude/longitude pair. buildFromDB
 * rebuilds one from a stored generic message: the address comes from the content, and the
 * coordinates come from a JSON extra of the form {"metaData": {"lat": …, "lng": …}}. getMetaData
 * produces the matching map from the current coordinates. A coordinate of 0 is treated as "not
 * set" on both sides.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.util.IMLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BmobIMLocationMessage extends BmobIMExtraMessage {

    /**
     * Reused map that getMetaData clears and refills on each call, so a map it returned earlier
     * changes on the next call.
     */
    protected Map<String,Object> attr;
    /**地址**/
    private String address;
    /**纬度**/
    private double latitude = 0d;
    /**经度**/
    private double longitude = 0d;

    /**
     * 默认构造函数
     */
    public BmobIMLocationMessage() {}

    /**
     * 构造函数，包括地址和经纬度
     * @param address
     * @param latitude
     * @param longitude
     */
    public BmobIMLocationMessage(String address, double latitude, double longitude) {
        this.address = address;
        // The bounds are inclusive, so exactly 90.0 or -90.0 is accepted, while 90.5 throws before
        // latitude is stored. The setters below do no such check.
        if(latitude>90.0d||latitude<-90.0d){
            throw new IllegalArgumentException("Latitude must be within the range (-90.0, 90.0).");
        }
        this.latitude = latitude;
        if(longitude>180.0d||longitude<-180.0d){
            throw new IllegalArgumentException("Longitude must be within the range (-180.0, 180.0).");
        }
        this.longitude = longitude;
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.LOCATION.getType();
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    /**将父类包装为儿子类的对象
     * @param msg
     * @return BmobIMLocationMessage
     */
    private static BmobIMLocationMessage wrap(BmobIMMessage msg){
        // Only messages already typed as LOCATION may be wrapped; any other type throws instead of
        // producing a mislabelled object.
        if(!msg.getMsgType().equals(BmobIMMessageType.LOCATION.getType())){
            throw new RuntimeException("msg type is not location");
        }
        BmobIMLocationMessage obj = new BmobIMLocationMessage();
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
        // Copying these is allowed to fail. The exception is swallowed, so the wrapper is still
        // returned, and if the first call throws, the user info is skipped too.
        try {
            obj.setBmobIMConversation(msg.getBmobIMConversation());
            obj.setBmobIMUserInfo(msg.getBmobIMUserInfo());
        }catch (Exception e){}
        obj.setCkeyId(msg.getCkeyId());
        obj.setUKeyId(msg.getUKeyId());
        // Forced to false to agree with isTransient, whatever the source message held.
        obj.setIsTransient(false);
        return obj;
    }

    /**将父类消息转换为BmobIMLocationMessage对象
     * @param msg
     * @return BmobIMLocationMessage
     */
    public static BmobIMLocationMessage buildFromDB(BmobIMMessage msg){
        BmobIMLocationMessage location = wrap(msg);
        // For a location, the stored content is the address text.
        location.setAddress(msg.getContent());
        try {
            // Any parse failure, such as a missing metaData, lat or lng key, is caught and
            // printed. In that case the coordinates stay at 0 and the message is still returned.
            // For example, metaData {"lat": 30.5, "lng": 114.3} sets latitude 30.5 and longitude
            // 114.3.
            String extraStr = msg.getExtra();
            if(!TextUtils.isEmpty(extraStr)){
                JSONObject extra = new JSONObject(extraStr);
                String metaData = extra.getString("metaData");
                if(!TextUtils.isEmpty(metaData)){
                    JSONObject meta = new JSONObject(metaData);
                    location.setLatitude(meta.getDouble("lat"));
                    location.setLongitude(meta.getDouble("lng"));
                } else {
                    IMLogger.debug("BmobIMLocationMessage的extra中metaData为空");
                }
            } else {
                IMLogger.debug("BmobIMLocationMessage的extra为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**附加的位置消息的经纬度信息
     * @return
     */
    protected Map<String,Object> getMetaData(){
        // Both values must be non-zero. A point with latitude exactly 0 returns null even when
        // longitude is set, which matches 0 meaning "no coordinate".
        if(latitude!=0d&&longitude!=0d){
            if(attr==null){
                attr = new HashMap<String,Object>();
            }
            // Cleared first so keys left from an earlier call never leak into the result.
            attr.clear();
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("lat", latitude);
            info.put("lng", longitude);
            attr.put("metaData", info);
            return attr;
        }
        return null;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
