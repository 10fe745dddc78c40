/*
 * Sends one message. A SendMessageCommand with the next sequence id is registered with the
 * client's command manager. Its encoded bytes are then written to the current socket, and a new
 * ReceiveDataHandler is installed to parse the reply.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.protocol.command.SendMessageCommand;
import cn.bmob.newim.core.receive.ReceiveDataHandler;
import cn.bmob.newim.listener.MessageListener;

final class MessageSendTask implements Runnable{

    private MessageListener listener;
    private BmobIMMessage message;
    private BmobIMClient client;

    MessageSendTask(BmobIMClient client, BmobIMMessage message, MessageListener listener){
        this.client = client;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void run() {

        CommandManager requestManager = client.requestManager;
        //添加发送消息指令
        Command command = requestManager.addCommand(new SendMessageCommand(requestManager.nextSequenceId(), message, listener));
        client.socket.write(command.encode());
        client.socket.setDataCallback(new ReceiveDataHandler(client.context, client.socket));
    }

}
