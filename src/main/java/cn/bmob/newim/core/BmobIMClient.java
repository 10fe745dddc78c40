package cn.bmob.newim.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMConversationType;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.aidl.IConnect;
import cn.bmob.newim.core.command.AuthReplyHandler;
import cn.bmob.newim.core.command.CommandRegistry;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.HandshakeReplyHandler;
import cn.bmob.newim.core.command.MessageReplyHandler;
import cn.bmob.newim.core.command.ReceiveMessageHandler;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.core.service.BmobImService;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.PrefsStore;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IM客户端类
 */
public class BmobIMClient {

    /**
     * SP name
     */
    public final static String PREF_NAME = "bmobim";
    /**
     * SP handshake
     */
    public static final String SP_HANDSHAKE = "handshake";
    /**
     * SP version
     */
    public final static String SP_VERSION = "version";
    /**
     * BMOB_KEY
     */
    public final static String BMOB_KEY = "Bmob_APP_KEY";

    /**
     * @Fields AUTO_RECONNECT_INTERVAL : 自动重连时间间隔设置。
     * 单位：毫秒， 默认为3秒     
     */
    private final static long AUTO_RECONNECT_INTERVAL = 3 * 1000;
    /**
     * 断网之后的最大次数
     */
    private final static int MAX_CONNECT_COUNT = 6;
    /**
     * 重连次数
     */
    int reconnectCount = 0;
    /**
     * Application Context
     */
    Context context;
    /**
     * 主handler
     */
    Handler mainHandler;
    /**
     * 工作线程
     */
    private HandlerThread workThread;
    /**
     * work handler
     */
    private Handler workHandler;
    /**
     * BmobIMClient
     */
    static volatile BmobIMClient instance;
    /**
     * 当前进程名称
     */
    private static String processName;
    /**
     * 当前应用的包名
     */
    private static String packageName;
    /**
     * 控制协议数据写入的命令管理对象
     */
    public CommandManager requestManager;
    /**
     * server socket
     */
    AsyncNetworkSocket socket;
    /**
     * imservice
     */
    IConnect protocolSender;
    /**
     * reconnect runnable
     */
    ReconnectRunnable reconnectRunnable;
    /**
     * 网络变化监听的对象
     */
    ConnectChangeReceiver connectChangeReceiver;
    /**
     * 监听服务端断开连接的原因，防止异常的情况,当imserver出现错误时做的一种保护
     */
    IBinder.DeathRecipient deathRecipient = new ClientDeathRecipient(this);
    /**
     * imservice是否绑定成功了
     */
    boolean serviceBound = false;
    /**
     * 会话
     */
    ConcurrentHashMap<String, BmobIMConversation> conversations = new ConcurrentHashMap<>();
    /**
     * 聊天的用户详细信息，key是对方的uid
     */
    ConcurrentHashMap<String, BmobIMUserInfo> userInfos = new ConcurrentHashMap<>();
    /**
     * 用户登陆成功的id
     */
    String currentUid;
    /**
     * 服务绑定时记录的uid
     */
    int bindUid;
    /**
     * 是否重新连接服务器
     */
    boolean reconnectEnabled = true;
    /**
     * 应用注册后在bmob平台上的appId
     */
    String appId;
    /**
     * 当前用户的数据库管理对象
     */
    BmobIMDBManager dbManager;
    /**
     * 可自动重连的错误代码
     */
    static List<Integer> reconnectErrorCodes = new ArrayList<>();
    /**
     * 连接状态变化的监听
     */
    private ConnectStatusChangeListener statusChangeListener;
    /**
     * 当前长连接转态
     */
    ConnectionStatus connectStatus = ConnectionStatus.DISCONNECT;

    /**
     * 获取IM的实例
     * @return
     */
    public static BmobIMClient getInstance() {
        // Returns null until init has run in the main process; connect and getContext dereference
        // instance without a check, so init must come first.
        return instance;
    }

    static {
        // Only these four codes make handleConnectError schedule a retry; any other code is only
        // logged there.
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_AUTH_ERROR.getCode());
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode());
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_NO_NETWORK.getCode());
        reconnectErrorCodes.add(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getCode());
    }

    /**
     * 注册网络变化、解锁及重连广播的接收者
     */
    void registerConnectReceiver() {
        // One filter covers connectivity changes, device unlock and the SDK's own reconnect
        // action, all delivered to the single connectChangeReceiver made in the constructor.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("cn.bmob.action.RECONNECT");
        context.registerReceiver(connectChangeReceiver, filter);
    }

    /**
     * 连接到指定的服务器地址
     *
     * @param host
     * @param port
     * @param uid
     * @param listener
     */
    void connectSocket(String host, int port, String uid, AuthListener listener) {
        // The default AsyncServer connects asynchronously; the result reaches
        // ConnectSocketCallback, which carries this client, the uid and the auth listener.
        AsyncServer.getDefault().connectSocket(host, port, new ConnectSocketCallback(this, uid, listener));
    }

    /**
     * 获取服务器地址
     *
     * @param uid
     * @param listener
     */
    void fetchServerAddress(String uid, ConnectListener listener) {
        // Wraps the listener the same way connectToServer does, ConnectAuthListener inside
        // AuthQueryListener, but neither cancels a pending retry nor sets CONNECTING.
        CommandManager.getInstance(context).fetchServer(uid, new AuthQueryListener(this, uid, new ConnectAuthListener(this, uid, listener)));
    }

    /**
     * 连接成功后保存用户、加载本地缓存并启动心跳
     *
     * @param uid
     * @param asyncSocket
     */
    void onSocketConnected(String uid, AsyncSocket asyncSocket) {
        // The uid is kept both in the field and in preferences, so getCurrentUid can still find it
        // after the field is cleared in a new process.
        currentUid = uid;
        PrefsStore.getInstance(PREF_NAME).putString("uid", uid);
        socket = (AsyncNetworkSocket) asyncSocket;
        // Resetting the count gives the next network loss a fresh budget of MAX_CONNECT_COUNT
        // automatic retries.
        reconnectCount = 0;
        // Setting CONNECTED also removes any pending ReconnectRunnable and notifies the status
        // listener even if the status was already CONNECTED.
        setConnectStatus(ConnectionStatus.CONNECTED);
        // From here on a close of this socket is handled by ReconnectOnCloseCallback.
        socket.setClosedCallback(new ReconnectOnCloseCallback(this));
        // A different user than the last one connected here drops that user's cached entries first.
        if (dbManager == null || !uid.equals(dbManager.getUid())) {
            // Example: user A then user B empties both maps before B's data loads; A then A keeps
            // the maps, and the loads below overwrite entries with the same keys.
            conversations.clear();
            userInfos.clear();
        }
        // Every stored conversation and user info of this uid is put into the maps, replacing
        // cached objects under the same key with the database copies.
        dbManager = BmobIMDBManager.getInstance(uid);
        for (BmobIMConversation conversation : dbManager.getAllConversation()) {
            conversations.put(conversation.getConversationId(), conversation);
        }
        for (BmobIMUserInfo info : dbManager.getAllUserInfo()) {
            userInfos.put(info.getUserId(), info);
        }
        IMLogger.info("startNextHeartbeat:" + context.getPackageName());
        Intent intent = new Intent(context, HeartBeatService.class);
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
        // the cancel below removes the previous heartbeat schedule before it is armed again.
        PendingIntent service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(service);
        // The interval is stored in seconds and scaled to milliseconds; for example a stored 30
        // repeats every 30000 ms, with the first run due at once because the start time is the
        // current elapsed time.
        long handshakeInterval = PrefsStore.getInstance(PREF_NAME).getLong(SP_HANDSHAKE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), handshakeInterval * 1000L, service);
        // Does nothing if setConnectStatus already removed the pending retry.
        cancelReconnect();
    }

    /**
     * 鉴权成功后发送握手，再获取离线消息；离线消息的回调完成这次连接
     *
     * @param uid
     * @param listener
     */
    void startHandshake(String uid, ConnectListener listener) {
        // The post returns at once, so the offline-message request is issued on the calling thread
        // without waiting for the handshake to be written.
        workHandler.post(new HandshakeRunnable(this));
        requestManager.fetchOfflineMessages(uid, new OfflineMessagesListener(this, listener, uid));
    }

    /**
     * 更新服务绑定时记录的uid
     *
     * @param uid
     */
    void updateUid(int uid) {
        // bindUid is an int and is separate from the string user id in currentUid.
        bindUid = uid;
    }

    /**
     * 连接出错时，对可重连的错误发起重连
     *
     * @param code 错误代码
     */
    void handleConnectError(int code) {
        // Retries scheduled here wait 1000 ms instead of AUTO_RECONNECT_INTERVAL and do not change
        // reconnectCount, so they are not limited by MAX_CONNECT_COUNT.
        if (reconnectErrorCodes.contains(code)) {
            // Cancelling first keeps at most one ReconnectRunnable pending on the main handler.
            cancelReconnect();
            reconnectRunnable = new ReconnectRunnable(this);
            mainHandler.postDelayed(reconnectRunnable, 1000L);
        } else {
            IMLogger.error("this error(" + code + ") cannot notify ReconnectRunnable.");
        }
    }

    /**
     * 注销网络变化监听
     */
    void unregisterConnectReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered; catching it lets this be called more than once.
        try {
            if (connectChangeReceiver != null) {
                context.unregisterReceiver(connectChangeReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        String appKey = IMUtils.getAppKey(context);
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // A null or empty key stops init with a RuntimeException whose message shows the manifest
        // meta-data entry to add.
        if (TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("Bmob_APP_KEY not defined. " +
                    "You must write Bmob_APP_KEY in AndroidManifest.xml.\n" +
                    "<meta-data\n" +
                    "    android:name=\"Bmob_APP_KEY\"\n" +
                    "    android:value=\"<Your Bmob Application ID>\" />");
        }
        // Process and package names are cached in static fields and read only on the first call.
        if (processName == null) {
            processName = IMUtils.getProcessName();
        }
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        IMLogger.error("current:" + processName + ",main=" + packageName);
        // Only the process whose name equals the package name goes on; in any other process init
        // returns and instance stays as it was.
        if (packageName != null && !packageName.equals(processName)) {
            return;
        }
        // The first call builds the client; later calls only retry binding, which returns at once
        // once serviceBound is true.
        if (instance == null) {
            instance = getOrCreateInstance(context, appKey);
        } else {
            instance.bindImService();
        }
    }

    /**
     * 获取或者创建实例
     *
     * @param context
     * @param appId
     * @return
     */
    private static BmobIMClient getOrCreateInstance(Context context, String appId) {
        // Double-checked locking on the volatile instance field, so concurrent first calls build
        // only one client.
        BmobIMClient imClient = instance;
        if (imClient == null) {
            synchronized (BmobIMClient.class) {
                imClient = instance;
                if (imClient == null) {
                    imClient = new BmobIMClient(context, appId);
                    instance = imClient;
                }
            }
        }
        return imClient;
    }

    /**
     * 构造函数
     *
     * @param context
     */
    private BmobIMClient(final Context context, final String appId) {
        // Keeping the application context stops the long-lived singleton from holding an Activity.
        this.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // A single HandlerThread backs workHandler, so all posted socket tasks run one at a time
        // in posting order.
        workThread = new HandlerThread("BMOB_WORK");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        requestManager = CommandManager.getInstance(context);
        connectChangeReceiver = new ConnectChangeReceiver();
        this.appId = appId;
        // Maps each incoming command type to its handler class; this happens before the service is
        // bound and before any connect can start.
        CommandRegistry.register(CommandType.AUTH_REPLY, AuthReplyHandler.class);
        CommandRegistry.register(CommandType.HANDSKAKE_REPLY, HandshakeReplyHandler.class);
        CommandRegistry.register(CommandType.MESSAGE_REPLY, MessageReplyHandler.class);
        CommandRegistry.register(CommandType.RECEIVE_MESSAGE, ReceiveMessageHandler.class);
        bindImService();
        // The app key read by init is the value passed on as the Bmob application id.
        Bmob.initialize(context, appId);
    }

    /**
     * 绑定ImService服务
     */
    private void bindImService() {
        // Nothing in this class sets serviceBound; once it is true, binding is skipped.
        if (serviceBound) return;
        try {
            Intent intent = new Intent(context, BmobImService.class);
            // A new ImServiceConnection is made on each attempt; any exception from bindService is
            // printed and swallowed.
            context.bindService(intent, new ImServiceConnection(this), Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取应用上下文,所有的获取context请调用此方法
     *
     * @return
     */
    public static Context getContext() {
        // Guards only the context; instance must already exist, so init has to run first.
        if (instance.context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        return instance.context;
    }


    /**
     * 带有连接检查的连接服务器
     *
     * @param uid
     * @param connectListener 连接回调的监听
     */
    private void connectChecked(String uid, ConnectListener connectListener) {
        // Checks run in order context, uid, network, and the first failure is reported to the
        // listener or logged when there is none.
        boolean canConnect = true;
        if (this.context == null) {
            canConnect = false;
            if (connectListener != null) {
                connectListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "context is null,You must call BmobIM.init(context) before using BmobIM library."));
            } else {
                IMLogger.error("Context is null");
            }
        } else if (TextUtils.isEmpty(uid)) {
            canConnect = false;
            if (connectListener != null) {
                connectListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "uId is null，can`t reconnect server"));
            } else {
                IMLogger.error("uId is null，can`t reconnect server");
            }
            // With no user there is nothing to keep alive, so the heartbeat alarm is cancelled as
            // well.
            IMUtils.cancelHeartbeat(this.context);
        } else if (!IMUtils.isNetworkAvailable(this.context)) {
            canConnect = false;
            IMUtils.cancelHeartbeat(this.context);
            // Entering NETWORK_UNAVAILABLE may make setConnectStatus schedule an automatic retry
            // 3000 ms later.
            setConnectStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            if (connectListener != null) {
                connectListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_NO_NETWORK.getCode(), ResponseCode.ERROR_SDK_NO_NETWORK.getMessage()));
            } else {
                IMLogger.error("no network");
            }
        }
        if (canConnect) {
            // Cancelling here stops a scheduled retry from running after this explicit connect.
            cancelReconnect();
            // Example: stored uid "a" and a call with "b" closes the socket, which resets status
            // and stored uid, then connects as "b"; reConnect always passes the current uid and so
            // never takes this branch.
            if (!uid.equals(getCurrentUid())) {
                closeSocket();
                connectToServer(uid, connectListener);
            } else if (socket != null && socket.isOpen()) {
                IMLogger.debug("BmobClient-->socket is connected");
                if (connectListener != null) {
                    connectListener.internalDone(uid, null);
                }
            } else {
                // Same user but the socket is closed: the status is forced back to DISCONNECT
                // before reconnecting.
                if (connectStatus != ConnectionStatus.DISCONNECT) {
                    setConnectStatus(ConnectionStatus.DISCONNECT);
                }
                IMLogger.debug("BmobClient-->socket is closed，do reConnect:" + connectStatus);
                if (connectStatus == ConnectionStatus.CONNECTED || connectStatus == ConnectionStatus.CONNECTING) {
                    IMLogger.debug("BmobClient-->reConnecting...");
                } else {
                    // Reconnects with the same uid through the full fetch, auth and handshake
                    // path.
                    connectToServer(uid, connectListener);
                }
            }
        }
    }

    /**
     * 连接服务器
     * 注意：请在IM连接监听器{@link ConnectStatusChangeListener}中进行连接后的相关操作
     *
     * @param uid
     * @return BmobIMClient
     * @see ConnectStatusChangeListener
     */
    public static BmobIMClient connect(String uid, ConnectListener connectListener) {
        // Unlike connectWithoutCheck, no null check on instance is made here.
        instance.connectChecked(uid, connectListener);
        return instance;
    }

    /**
     * 无连接检查的连接
     *
     * @param uid
     * @return
     */
    public static BmobIMClient connectWithoutCheck(String uid, ConnectListener connectListener) {
        // Skips the context and network checks that connectChecked makes; only the uid and the
        // CONNECTING state are checked.
        if (instance == null) {
            throw new RuntimeException("you must be call BmobIM.init(context) method before connect");
        } else {
            if (TextUtils.isEmpty(uid)) {
                if (connectListener != null) {
                    connectListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "uId is null，can`t connect server"));
                }
            } else if (instance.connectStatus == ConnectionStatus.CONNECTING) {
                // A call made while connecting is dropped without calling its listener.
                IMLogger.info("BmobIMClient is connecting");
            } else {
                // A different user closes the current socket first, as connectChecked does.
                if (!uid.equals(instance.getCurrentUid())) instance.closeSocket();
                // Unlike connectChecked, this connects again even when the same user's socket is
                // open.
                instance.connectToServer(uid, connectListener);
            }
        }
        return instance;
    }

    /**
     * 连接服务器
     *
     * @param uid 用户id
     */
    private void connectToServer(String uid, final ConnectListener listener) {
        // The caller's listener is wrapped so auth results pass through ConnectAuthListener before
        // reaching it.
        ConnectAuthListener callBackWrapper = new ConnectAuthListener(this, uid, listener);
        cancelReconnect();
        // A disConnect switched reconnect off; a new connect switches it back on.
        reconnectEnabled = true;
        // CONNECTING is set before the server fetch, so connectWithoutCheck ignores further calls
        // until the status changes.
        setConnectStatus(ConnectionStatus.CONNECTING);
        CommandManager.getInstance(context).fetchServer(uid, new AuthQueryListener(this, uid, callBackWrapper));
    }

    /**
     * 发送给IM服务器一个心跳数据包，告诉它客户端一直保持在线
     */
    public void sendHeartbeat() {
        // With no context nothing is sent and no reconnect is tried.
        if (context == null) {
            IMLogger.error("context is null");
            return;
        } else if (socket == null || !socket.isOpen()) {
            IMLogger.error("sendHeartbeat，socket is closed");
            // No listener is passed, so the result of this reconnect is seen only through the
            // status listener.
            reConnect(null);
        } else {
            // A heartbeat posts the same HandshakeRunnable that startHandshake posts after auth.
            workHandler.post(new HandshakeRunnable(this));
        }
    }

    /**
     * 重连服务器
     */
    public void reConnect(final ConnectListener connectListener) {
        // If getCurrentUid finds no uid in the field, preferences or Bmob user, connectChecked
        // reports a params error and cancels the heartbeat.
        connectChecked(getCurrentUid(), connectListener);
    }

    /**
     * 关闭连接
     */
    public void disConnect(){
        // Does nothing when the socket is closed and the status is already DISCONNECT. When
        // connected or connecting, the actual close runs on the work thread. Otherwise, such as
        // while the network is down and a retry is pending, only the status and the stored uid
        // are reset here.
        if(socket!=null&&socket.isOpen()||connectStatus!=ConnectionStatus.DISCONNECT){
            // Cancelling the retry and zeroing the count stop a scheduled retry from reopening the
            // connection after the user disconnects.
            cancelReconnect();
            reconnectCount = 0;
            IMLogger.debug("current status："+connectStatus);
            if(connectStatus==ConnectionStatus.CONNECTED||connectStatus==ConnectionStatus.CONNECTING){
                // The close runs on the work thread, behind any sends already queued there.
                workHandler.post(new DisconnectRunnable(this));
            }else if (connectStatus!=ConnectionStatus.DISCONNECT){
                setConnectStatus(ConnectionStatus.DISCONNECT);
                // No socket is open in this branch, so only the status and the stored uid are
                // reset.
                clearCurrentUid();
            }
        }
    }
    /**
     * 不管是否关闭成功，清空所有的状态和数据
     */
    final void closeSocket() {
        // Status and uid are reset before the close, whether or not a socket exists.
        setConnectStatus(ConnectionStatus.DISCONNECT);
        clearCurrentUid();
        if (socket != null && socket.isOpen()) {
            socket.close();
            // The field is cleared only for an open socket; an already closed socket object stays
            // referenced.
            socket = null;
        }
    }

    /**
     * 设置连接的状态
     *
     * @param newStatus
     */
    final void setConnectStatus(ConnectionStatus newStatus) {
        // A null status is logged and ignored, leaving every field unchanged.
        if (newStatus == null) {
            IMLogger.error("setConnectStatus--->status is null");
            return;
        }
        if (statusChangeListener != null) {
            // The listener hears each change plus every CONNECTED; for example CONNECTING set
            // twice notifies once, CONNECTED set twice notifies twice. It runs before
            // connectStatus is updated, so it still reads the old value there.
            if (connectStatus != newStatus || newStatus == ConnectionStatus.CONNECTED) {
                statusChangeListener.internalDone(newStatus, null);
            }
        }
        // A successful connect drops any pending automatic retry.
        if (newStatus.equals(ConnectionStatus.CONNECTED) && reconnectRunnable != null) {
            IMLogger.info("setConnectStatus--->server is connected ,just remove ReconnectRunnable");
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
        // While a retry is pending the method returns before the assignment below, so
        // connectStatus keeps its old value; for example DISCONNECT requested with a retry pending
        // leaves the status unchanged.
        if (reconnectRunnable != null) {
            IMLogger.info("setConnectStatus--->ReconnectRunnable is continue");
            return;
        }

        // An automatic retry is scheduled only on a change into NETWORK_UNAVAILABLE, only while
        // fewer than MAX_CONNECT_COUNT retries have been made, and only when the network check
        // reports the network as unavailable. Each retry waits AUTO_RECONNECT_INTERVAL, 3000 ms.
        // After 6 retries no more are scheduled until a successful connect or disConnect resets
        // reconnectCount to 0.
        if (newStatus == ConnectionStatus.NETWORK_UNAVAILABLE
                && reconnectCount < MAX_CONNECT_COUNT
                && connectStatus != newStatus
                && !IMUtils.isNetworkAvailable(context)) {
            // Trace: status CONNECTED, network lost, reconnectCount 0; NETWORK_UNAVAILABLE is set,
            // the count becomes 1 and a retry is posted for 3000 ms later.
            reconnectRunnable = new ReconnectRunnable(this);
            reconnectCount++;
            IMLogger.info("setConnectStatus--->mReconnectCount + " + reconnectCount + "+, will reconnect.");
            mainHandler.postDelayed(reconnectRunnable, AUTO_RECONNECT_INTERVAL);
        }
        // Assigned last so the comparisons above see the previous status.
        connectStatus = newStatus;
        IMLogger.debug("setConnectStatus--->mCurrentReconnectCount=" + reconnectCount + ",status=" + newStatus.getMsg() + ",mCurrentStatus=" + connectStatus.getMsg());
    }
    /**
     * 设置连接状态变化的监听器
     *
     * @param listener
     */
    public void setOnConnectStatusChangeListener(ConnectStatusChangeListener listener) {
        // Only one listener is held; a new one replaces the old, and clear removes it.
        this.statusChangeListener = listener;
    }

    /**
     * 获取当前连接的状态
     *
     * @return
     */
    public ConnectionStatus getCurrentConnectStatus() {
        return connectStatus;
    }

    /**
     * 获取当前登录的用户id
     *
     * @return
     */
    public String getCurrentUid() {
        // Lookup order: the field, then the "uid" preference, then the objectId of the logged-in
        // Bmob user; any Throwable there, such as having no logged-in user, gives null.
        String uid = null;
        if (TextUtils.isEmpty(currentUid)) {
            uid = PrefsStore.getInstance(PREF_NAME).getString("uid");
            if (TextUtils.isEmpty(uid)) {
                try {
                    uid = BmobUser.getCurrentUser(context).getObjectId();
                } catch (Throwable t) {
                    uid = null;
                }
            }
        } else {
            uid = currentUid;
        }
        return uid;
    }

    /**
     * 清除登录状态
     */
    private void clearCurrentUid() {
        // Afterwards getCurrentUid can still return the logged-in Bmob user's objectId through its
        // last fallback.
        currentUid = null;
        // An empty string is stored rather than removing the key; getCurrentUid treats empty as
        // absent through TextUtils.isEmpty.
        PrefsStore.getInstance(PREF_NAME).putString("uid", "");
    }

    /**
     * 移除连接状态变化的监听器
     */
    public void clear() {
        // Only the status listener is removed; connection state and caches stay.
        statusChangeListener = null;
    }

    /**
     * 取消重连
     */
    final void cancelReconnect() {
        // Does nothing when no retry is pending, so callers may call it at any time.
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * 保存接收到的消息，并获取或创建其所属的会话；临时消息不保存到本地
     *
     * @param msg
     * @return
     */
    public MessageEvent getOrCreateMessageEvent(final String uid, BmobIMMessage msg) {
        // For an incoming message the sender is the peer; for example "u2" sending to current user
        // "u1" gives conversation id "u2" and toId "u1".
        String toId = msg.getFromId();
        msg.setConversationId(toId);
        msg.setToId(uid);
        // A placeholder with blank name and avatar is used, and stored, only when the sender has
        // no cached or database record; this lookup uses the current uid's database and runs for
        // transient messages too.
        BmobIMUserInfo info = getCacheUserInfo(toId, new BmobIMUserInfo(toId, "", ""));
        BmobIMConversation c = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), toId, toId, "", msg.isTransient());
        // Transient messages get an unsaved conversation and are not written to the database.
        if (!msg.isTransient()) {
            c = BmobIMDBManager.getInstance(uid).getOrCreateConversation(c, null);
            msg.setUKeyId(info.getId());
            msg.setBmobIMConversation(c);
            // The insert is skipped when the database already holds this message.
            if (!BmobIMDBManager.getInstance(uid).containMessage(msg)) {
                BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(msg);
            }
        } else {
            IMLogger.debug("this msg is transient");
        }
        return new MessageEvent(msg, c, info);
    }

    /**
     * 发送消息,请使用这个方法来发送消息
     *
     * @param message
     * @param listener
     */
    public void sendMessage(BmobIMMessage message, MessageListener listener) {
        // The wrapper receives both the early errors below and the result of the send task.
        final MessageListener messageListener = new MessageDoneListener(this, listener);
        if (!IMUtils.isNetworkAvailable(context)) {
            messageListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_NO_NETWORK.getCode(), ResponseCode.ERROR_SDK_NO_NETWORK.getMessage()));
            return;
        } else if (socket == null || connectStatus != ConnectionStatus.CONNECTED) {
            messageListener.internalDone(new BmobException(ResponseCode.ERROR_SDK_SOCKET_CLOSE.getCode(), "please call connect first"));
            return;
        }
        // Sends run on the work thread in posting order, after any handshake already queued.
        workHandler.post(new MessageSendTask(this, message, messageListener));
    }

    /**
     * 获取会话对象
     *
     * @param targetId
     * @return BmobIMConversation
     */
    public BmobIMConversation getConversation(String targetId) {
        // Looks in the cache first and falls back to the current uid's database only on a miss.
        BmobIMConversation c = conversations.get(targetId);
        if (c == null) {
            BmobIMConversation nc = BmobIMConversation.obtain(this, BmobIMDBManager.getInstance(getCurrentUid()).getConversation(targetId));
            // When two threads miss at once, putIfAbsent keeps the first object and the other
            // thread returns that one, so each id maps to one conversation instance.
            c = conversations.putIfAbsent(targetId, nc);
            if (c == null) c = nc;
        }
        return c;
    }

    /**
     * 获取用户信息的用户资料，如果本地数据库已存在会使用已有数据，如果不存在，会使用参数中的新数据。
     *
     * @param targetId
     * @param defaultInfo
     * @return
     */
    public BmobIMUserInfo getCacheUserInfo(final String targetId, BmobIMUserInfo defaultInfo) {
        // Same cache-then-database order as getConversation, with the default as last resort.
        BmobIMUserInfo info = userInfos.get(targetId);
        if (info == null) {
            info = BmobIMDBManager.getInstance(getCurrentUid()).getUserInfo(targetId);
            if (info != null) {
                BmobIMUserInfo cached = userInfos.putIfAbsent(targetId, info);
                //这里用putIfAbsent以保证引用的唯一
                if (cached == null) {
                    cached = info;
                }
                info = cached;
            } else {
                // The given default object is itself stored, gets the row id returned by the
                // database and is cached under its user id.
                info = defaultInfo;
                long id = BmobIMDBManager.getInstance(getCurrentUid()).insertOrUpdateUserInfo(info);
                info.setId(id);
                userInfos.put(info.getUserId(), info);
            }
        }
        return info;
    }

    /**
     * 根据会话类型创建会话
     *
     * @param type
     * @param id
     * @param name
     * @param isTransient 创建是否临时会话
     * @param avatar
     * @param callBack
     * @return BmobIMConversation
     */
    public BmobIMConversation createConversation(BmobIMConversationType type, String id, String name, String avatar, boolean isTransient, ConversationListener callBack) {
        // Only PRIVATE creates a conversation; every other type returns null.
        if (type == BmobIMConversationType.PRIVATE) {
            return startPrivateConversation(new BmobIMUserInfo(id, name, avatar), isTransient, callBack);
        } else if (type == BmobIMConversationType.GROUP) {

        }
        return null;
    }

    /**
     * 开启一个私聊，用于区分开启的会话是否临时对话。如果是临时对话则不会在本地保存会话信息。
     *
     * @param info                 要聊天的用户
     * @param isTransientConversation 是否临时对话
     * @param callBack             新会话的回调
     * @return
     */
    public BmobIMConversation startPrivateConversation(BmobIMUserInfo info, boolean isTransientConversation, ConversationListener callBack) {
        // Both a user id and a name are required; a failure goes to the callback, or the log when
        // there is none, and null is returned.
        boolean isSuccess = true;
        if (TextUtils.isEmpty(info.getUserId())) {
            isSuccess = false;
            if (callBack != null) {
                callBack.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "uid is null"));
            } else {
                IMLogger.error("uid is null");
            }
        } else if (TextUtils.isEmpty(info.getName())) {
            isSuccess = false;
            if (callBack != null) {
                callBack.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "username is null"));
            } else {
                IMLogger.error("username is null");
            }
        }
        if (!isSuccess) {
            return null;
        }
        // The user info is written to the database and cache even when the conversation is
        // transient.
        BmobIMDBManager.getInstance(getCurrentUid()).insertOrUpdateUserInfo(info);
        userInfos.put(info.getUserId(), info);
        BmobIMConversation c = new BmobIMConversation(BmobIMConversationType.PRIVATE.getValue(), info.getUserId(), info.getName(), info.getAvatar(), isTransientConversation);
        // A transient conversation is never stored, so the callback gets it at once.
        if (isTransientConversation) {
            if (callBack != null) {
                callBack.internalDone(c, null);
            }
        } else {
            // A stored conversation is fetched or created by the database manager, which reports
            // through ConversationQueryCallback wrapping the caller's callback.
            c = BmobIMDBManager.getInstance(getCurrentUid()).getOrCreateConversation(c, new ConversationQueryCallback(this, callBack));
        }
        return c;
    }

    /**
     * 开启一个非临时会话
     *
     * @param info     要聊天的用户
     * @param callBack 新会话的回调
     * @return
     */
    public BmobIMConversation startPrivateConversation(BmobIMUserInfo info, ConversationListener callBack) {
        return startPrivateConversation(info, false, callBack);
    }

    /**
     * 获取所有的本地会话
     *
     * @return
     */
    public List<BmobIMConversation> loadAllConversation() {
        // Reads the database directly and does not touch the conversations map; throws when no uid
        // can be found.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        return BmobIMDBManager.getInstance(uid).getAllConversation();
    }

    /**
     * 从本地删除指定会话数据
     *
     * @param id
     */
    public void deleteConversation(String id) {
        // The database row goes first, then the cached entry, so a later getConversation reloads
        // from the database.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        BmobIMDBManager.getInstance(uid).deleteConversation(id);
        conversations.remove(id);
    }

    /**
     * 从本地删除指定会话数据
     *
     * @param conversation
     */
    public void deleteConversation(BmobIMConversation conversation) {
        deleteConversation(conversation.getConversationId());
    }

    /**
     * 从本地清空所有会话数据
     */
    public void clearAllConversation() {
        // Requires a current uid like the other local-data methods.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        BmobIMDBManager.getInstance(uid).clearAllConversion();
        // Their messages go too, as deleteConversation does for one conversation.
        BmobIMDBManager.getInstance(uid).clearAllMessage();
        // The cache is emptied after both database clears.
        conversations.clear();
    }

    /**
     * 更新本地数据
     * @param conversation
     */
    public void updateConversation(BmobIMConversation conversation) {
        // Writes the database only; a cached conversation under the same id is not replaced here.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        BmobIMDBManager.getInstance(uid).insertOrReplaceConversation(conversation);
    }

    /**
     * 获取指定会话的未读消息大小
     * @param conversationId
     * @return
     */
    public long getUnReadCount(String conversationId) {
        // Counted from the current user's database, not from cached objects.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        return BmobIMDBManager.getInstance(uid).getUnReadCount(conversationId);
    }

    /**
     * 获取当前登录用户的所有未读消息
     * @return
     */
    public long getAllUnReadCount(){
        // Counted across all conversations of the current user in the database.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        return BmobIMDBManager.getInstance(uid).getAllUnReadCount();
    }

    /**
     * 更新与当前登录人有联系的用户信息
     * @param infos
     */
    public void updateBatchUserInfo(List<BmobIMUserInfo> infos) {
        // Writes the database only; userInfos keeps any cached entries for these users.
        String uid = getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        BmobIMDBManager.getInstance(uid).insertBatchUserInfo(infos);
    }

    /**
     * 获取本地某个用户的信息
     * @param uid
     * @return
     */
    public BmobIMUserInfo getUserInfo(String uid) {
        // Reads the database directly, bypassing the userInfos cache; the result may be null, as
        // getCacheUserInfo allows for the same call.
        String curUid = getCurrentUid();
        if (TextUtils.isEmpty(curUid)) {
            throw new RuntimeException("please call BmobIM.connect(uid,ConnectListener) method first");
        }
        return BmobIMDBManager.getInstance(curUid).getUserInfo(uid);
    }
}
