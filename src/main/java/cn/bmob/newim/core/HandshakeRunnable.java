/*
 * Sends the handshake over the client's current socket. It reuses a pending HANDSKAKE command if
 * the manager already holds one, otherwise creates one through startHandshake. It then installs a
 * fresh ReceiveDataHandler to read the reply.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.receive.ReceiveDataHandler;

final class HandshakeRunnable implements Runnable{

    private BmobIMClient client;
    HandshakeRunnable(BmobIMClient client){
        this.client = client;
    }

    @Override
    public final void run() {
        Command command = client.requestManager.getCommandByType(CommandType.HANDSKAKE);
        if (command == null) {
            command = BmobIMClient.getInstance().requestManager.startHandshake();
        }
        //发送握手指令给服务器
        client.socket.write(command.encode());
        client.socket.setDataCallback(new ReceiveDataHandler(client.context,client.socket));
    }
}
