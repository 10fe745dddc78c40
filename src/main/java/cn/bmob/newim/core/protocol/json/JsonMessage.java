/*
 * Base for JSON protocol messages. It holds the key names shared by outgoing bodies and parsed
 * replies, and a toBytes hook that returns null unless a subclass overrides it.
 */
package cn.bmob.newim.core.protocol.json;

public abstract class JsonMessage {

    /**
     * auth
     */
    String keyAppKey = "appkey";
    String keyDeviceType = "deviceType";
    String keyInstallationKey = "installationKey";
    String keyObjectId = "objectId";
    String keyToId = "toId";
    String keyFromId = "fromId";
    String keyType = "type";
    String keySubType = "subType";
    String keyContent = "content";
    String keyExtra = "extra";
    String keyVersion = "version";


    public byte[] toBytes() {
        return null;
    }
}
