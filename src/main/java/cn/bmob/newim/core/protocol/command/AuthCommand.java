/*
 * Login command that carries the app key and the user object id. When encoded, it serialises them
 * through AuthJsonMessage into a framed AUTH packet, and its listener stays on the base Command so
 * the reply can be routed back by id.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.EncodablePacket;
import cn.bmob.newim.core.protocol.json.AuthJsonMessage;
import cn.bmob.newim.listener.AuthListener;

import com.koushikdutta.async.ByteBufferList;

/**
 * @description:  登录命令
 */
public final class AuthCommand extends Command {

    private String appKey;
    private String objectId;

    public AuthCommand(short id, String appKey, String objectId, AuthListener listener) {
        super(id, CommandType.AUTH, listener);
        this.appKey = appKey;
        this.objectId = objectId;
    }

    @Override
    public final ByteBufferList encode() {
        AuthJsonMessage authJsonMessage = new AuthJsonMessage(this.appKey, this.objectId);
        byte[] body = authJsonMessage.toBytes();
        EncodablePacket packet = new EncodablePacket(this.getId(), this.getType(), body);
        return packet.encode();
    }
}
