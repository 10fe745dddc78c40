/*
 * Keeps, for each server address, the socket in use and a table from request id to the command
 * handler serving that request. register sets up an address's table, so it must run before
 * createHandler for that address: createHandler still returns a new handler for an unknown address
 * but records it nowhere, so getHandler will not find it. Registering a different socket swaps in
 * an empty table, which drops the old connection's handlers.
 */
package cn.bmob.newim.core.router;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.bmob.newim.core.command.CommandHandler;
import cn.bmob.newim.core.command.CommandRegistry;
import cn.bmob.newim.core.command.CommandType;

/**
 * 按服务器地址保存正在处理的指令处理器，key为请求id
 */
public final class CommandRouter {

    /**
     * 每个服务器地址当前使用的socket
     */
    private final Map<SocketAddress, AsyncNetworkSocket> sockets = new ConcurrentHashMap<>();

    /**
     * 每个服务器地址下请求id对应的处理器
     */
    private final Map<SocketAddress, Map<Integer, CommandHandler>> routes = new ConcurrentHashMap<>();

    /**
     * Package-private, so only classes in this package can create a router.
     */
    CommandRouter() {
    }

    /**
     * 登记地址对应的socket，换了新的socket时丢弃旧连接上的处理器
     */
    public void register(SocketAddress addr, AsyncNetworkSocket socket) {
        // put returns the previous socket, so the first registration (null before) or a new socket
        // gets a fresh table, while registering the same socket again keeps the pending handlers.
        if (sockets.put(addr, socket) != socket) {
            routes.put(addr, new ConcurrentHashMap<Integer, CommandHandler>());
        }
    }

    /**
     * 获取该地址下请求id对应的处理器，没有时返回null
     */
    public CommandHandler getHandler(SocketAddress addr, int requestId) {
        Map<Integer, CommandHandler> handlers = routes.get(addr);
        return handlers == null ? null : handlers.get(requestId);
    }

    /**
     * 创建指令类型注册的处理器，并记在该地址的请求id下
     */
    public CommandHandler createHandler(SocketAddress addr, int requestId, CommandType type) {
        CommandHandler handler = CommandRegistry.create(type);
        Map<Integer, CommandHandler> handlers = routes.get(addr);
        if (handlers != null) {
            handlers.put(requestId, handler);
        }
        return handler;
    }

    /**
     * 处理完成后移除该地址下请求id对应的处理器
     */
    public void removeHandler(SocketAddress addr, int requestId) {
        Map<Integer, CommandHandler> handlers = routes.get(addr);
        if (handlers != null) {
            handlers.remove(requestId);
        }
    }
}
