/*
 * Contract for the per-command handlers; ReceiveDataHandler calls handle with the parsed request,
 * then getCommandId to remove it.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.protocol.command.Command;

import com.koushikdutta.async.AsyncNetworkSocket;

public interface CommandHandler {

    /**
     * 获取该命令的Id
     */
    short getCommandId();

    /**
     * 处理该命令
     */
    void handle(Context context, AsyncNetworkSocket socket, Command request);
}
