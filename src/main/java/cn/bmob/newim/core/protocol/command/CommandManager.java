/*
 * Process-wide registry for outgoing IM commands. It hands out sequence ids, keeps the list of
 * sent commands so they can be looked up by id or type and removed, and starts two asynchronous
 * HTTP lookups. One lookup fetches the socket server address and the other fetches offline
 * messages. Every access to the command list synchronizes on the list itself, so the add, find and
 * remove methods may be called from different threads. The singleton is created once with the
 * application context and reused for later calls.
 */
package cn.bmob.newim.core.protocol.command;

import android.content.Context;
import android.text.TextUtils;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.PrefsStore;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommandManager {

    /**
     * 命令序列号
     */
    private AtomicInteger sequence = new AtomicInteger(0);

    /**
     * 单例
     */
    private volatile static CommandManager instance;
    /**
     * Guards the double-checked creation below, together with the volatile instance field.
     */
    private static Object lock = new Object();

    private Context context;

    /**
     * --------------------------
     * commands 发送的所有命令的集合
     * --------------------------
     */
    private final List<Command> commands = new ArrayList<Command>();

    private CommandManager(Context context) {
        // The application context is kept rather than the caller's. Context arguments passed to
        // later getInstance calls are ignored once the instance exists.
        this.context = context.getApplicationContext();
    }

    public static CommandManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommandManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * No duplicate check is made, and the same command is returned so callers can register and use
     * it in one expression.
     */
    public final Command addCommand(Command command) {
        synchronized (commands) {
            commands.add(command);
            return command;
        }
    }

    /**
     * @param commandId
     * @description 删除command
     */
    public final void removeCommand(final int commandId) {
        // Lookup and removal run under one lock, so no other thread can change the list between
        // them. The monitor is reentrant, so the nested lock in getCommandById does not block.
        synchronized (commands) {
            Command command = getCommandById(commandId);
            commands.remove(command);
        }
    }

    /**
     * @param commandId
     * @return
     * @description 根据commandId获取command
     */
    public final Command getCommandById(final int commandId) {
        // Linear scan that returns the first command with a matching id, or null when none matches
        // or the list is empty.
        synchronized (commands) {
            if (commands.size() > 0) {
                final int size = commands.size();
                Command command;
                for (int i = 0; i < size; ++i) {
                    command = commands.get(i);
                    if (command.getId() == commandId) {
                        return command;
                    }
                }
            }
            return null;
        }
    }

    /**
     * @param commandType
     * @return
     * @description 根据commandType获取command
     */
    public final Command getCommandByType(final CommandType commandType) {
        // Returns the first registered command of the given type in insertion order, or null.
        synchronized (commands) {
            if (commands.size() > 0) {
                final int size = commands.size();
                Command command;
                for (int i = 0; i < size; ++i) {
                    command = commands.get(i);
                    if (command.getType() == commandType) {
                        return command;
                    }
                }
            }
            return null;
        }
    }

    /**
     * @return
     * @description 开始心跳包
     */
    public final Command startHandshake() {
        // Allocates a fresh sequence id and registers the new handshake command, so it can later
        // be found by id or type.
        return addCommand(new HandshakeCommand(nextSequenceId()));
    }

    /**
     * @return
     * @description 获取下一个sequenceID
     */
    public final short nextSequenceId() {
        // The counter is an int but the id is cut to short. After 32767 the next id becomes
        // -32768, so ids repeat once the counter wraps.
        return (short) sequence.incrementAndGet();
    }

    /**
     * 获取Server
     */
    public final void fetchServer(String appKey,QueryListener listener) {
        //fetch the real socket server from web server
        String url = "http://im.chat.example/getServer?key=" + appKey;
        AsyncHttpRequest request = new AsyncHttpGet(url);
        // Returns at once; the response string goes to ServerQueryCallback along with this manager
        // and the listener.
        AsyncHttpClient.getDefaultInstance().executeString(request, new ServerQueryCallback(this,listener));
    }

    /**
     * @description 获取离线消息
     * @param targetUid 消息接收者的uid
     * @param listener
     */

    public final void fetchOfflineMessages(String targetUid, OfflineMessagesQueryListener listener) {
        // Each failed precondition reports through listener.internalDone and returns before any
        // request is sent.
        if(context==null){
            listener.internalDone(new BmobException("context is null,You must call BmobIM.init(context) before using BmobIM library."));
            return;
        }
        String appKey= IMUtils.getAppKey(context);
        if( TextUtils.isEmpty(appKey)){
            listener.internalDone(new BmobException("please write Bmob_APP_KEY in AndroidManifest.xml"));
            return;
        }
        if(TextUtils.isEmpty(targetUid)){
            listener.internalDone(new BmobException("uid is null"));
            return;
        }
        //获取本地版本号
        long version= PrefsStore.getInstance(targetUid).getLong(BmobIMClient.SP_VERSION);
        IMLogger.debug("local version:"+version);
        String url="http://im.chat.example/getOfflineMsg?id="+targetUid+"&appKey="+appKey+"&version="+version;
        AsyncHttpRequest request=new AsyncHttpGet(url);
        // Runs asynchronously; OfflineMessagesCallback receives the response with this manager,
        // the listener and the uid.
        AsyncHttpClient.getDefaultInstance().executeString(request,new OfflineMessagesCallback(this,listener,targetUid));
    }

}
