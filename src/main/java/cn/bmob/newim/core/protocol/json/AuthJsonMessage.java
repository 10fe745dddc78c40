/*
 * Builds the UTF-8 JSON body of the auth request from the app key, the user object id, a fixed
 * device type and the device id read through BmobIMClient's context.
 */
package cn.bmob.newim.core.protocol.json;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.router.IMUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthJsonMessage extends SerializableJsonMessage {

    private static final long serialVersionUID = 1L;

    private String appKey;
    private String objectId;

    public AuthJsonMessage() {

    }

    public AuthJsonMessage(String appKey, String objectId) {
        this.appKey = appKey;
        this.objectId = objectId;
    }

    @Override
    public final byte[] toBytes() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(keyAppKey, appKey);
            jsonObject.put(keyDeviceType, "android");
            // The device id is read from BmobIMClient's context at encode time, not when this
            // object is constructed.
            jsonObject.put(keyInstallationKey, IMUtils.getDeviceId(BmobIMClient.getContext()));
            jsonObject.put(keyObjectId, objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return IMUtils.toUtf8Bytes(jsonObject.toString());
    }

}
