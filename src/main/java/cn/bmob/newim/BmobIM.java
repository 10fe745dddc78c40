/*
 * Serves as the process-wide entry point of the chat client. init builds one shared instance that
 * holds the application context, a single-thread executor and the list of message-list listeners,
 * and it also initializes BmobIMClient. Events passed to handerMessage are queued as IMEventTask
 * runs on that executor, which hand them first to the static default handler and then to each list
 * listener. Most other methods forward straight to BmobIMClient.getInstance(), so init must run
 * before use, and registerDefaultMessageHandler must be called before the first event is
 * dispatched.
 */
package cn.bmob.newim;

import android.content.Context;
import android.os.Environment;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectionStatus;
import cn.bmob.newim.event.IMEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListHandler;
import cn.bmob.newim.util.IMLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 即时通讯入口：初始化、连接服务器以及分发接收到的消息事件
 */
public class BmobIM {


    //静态变量
    public static final String BMOB_VOICE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BmobChat" + File.separator + "voice";

    /**
     * 消息广播的action
     */
    public static final String MESSAGE_ACTION = "cn.bmob.im.action.MESSAGE";
    /**
     * Volatile so that the unlocked null check in getOrCreateInstance sees a fully constructed
     * object once another thread has published it; it stays null until init runs.
     */
    static volatile BmobIM instance = null;
    /**
     * Private lock used only while creating the instance, so outside code cannot hold it.
     */
    private static Object instanceLock = new Object();
    /**
     * Holds the application context taken from whatever context init received, not that context
     * itself.
     */
    public static Context appContext;

    /**
     * Read by every IMEventTask when it runs; while it is null, each queued event's task throws
     * instead of delivering.
     */
    public static BmobIMMessageHandler mDefaultHandler = null;//默认消息处理器

    private ExecutorService executor = null;
    /**
     * The wrapper synchronizes single calls only, so compound steps and iteration must lock the
     * list itself, as addMessageListHandler and IMEventTask do.
     */
    public List<MessageListHandler> messageListeners=Collections.synchronizedList(new ArrayList<MessageListHandler>());//避免在使用的时候出现并发的问题

    /**
     * Runs once, under instanceLock; the executor is created here so handerMessage can submit to
     * it as soon as the instance is visible.
     */
    private BmobIM(Context context) {
        executor = Executors.newSingleThreadExecutor();
        appContext = context.getApplicationContext();
        BmobIMClient.init(context);
        IMLogger.init("smile");
    }

    /**
     * Returns null until init has been called; unlike init it never creates the instance.
     */
    public static BmobIM getInstance () {
        return instance;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two instances. Later calls
     * ignore their context argument.
     */
    private static BmobIM getOrCreateInstance (Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new BmobIM(context);
                }
            }
        }
        return instance;
    }

    /**
     * 消息初始化入口
     * @param context
     */
    public static void init(Context context){
        // Calling init again keeps the existing instance.
        getOrCreateInstance(context);
    }

    /**注册消息处理器
     *
     * @param handler
     */
    public static void registerDefaultMessageHandler(BmobIMMessageHandler handler){
        // Replaces any earlier handler; queued tasks read the field when they run, so they use
        // whichever handler is set at that moment.
        mDefaultHandler = handler;
    }

    /** 分发接收到的消息事件
     */
    public static void handerMessage(IMEvent event) {
        // Events are never handled on the calling thread; they are queued and processed one at a
        // time on the instance's executor.
        if(instance!=null){
            instance.execute(new IMEventTask(event) );
        }else{
            throw new RuntimeException("you must be call BmobIM.init(context) method in your Application class.");
        }
    }

    /**
     * 设置列表消息监听器
     * @param handler
     */
    public boolean addMessageListHandler(MessageListHandler handler) {
        boolean added;
        synchronized (messageListeners) {
            // The check and the add happen under one lock, so two threads adding the same handler
            // cannot both insert it; a duplicate returns false and leaves the list unchanged.
            added = !messageListeners.contains(handler);
            if (added) {
                messageListeners.add(handler);
            }
        }
        return added;
    }

    /**
     * 移除列表消息监听器
     * @param handler
     * @return
     */
    public boolean removeMessageListHandler(MessageListHandler handler) {
        // A null handler returns false without touching the list; otherwise the result says
        // whether an equal element was found and removed.
        return handler != null && messageListeners.remove(handler);
    }

    /**在单线程中执行任务
     */
    public void execute(Runnable r) {
        // All submitted tasks run one at a time in submit order on a single background thread, so
        // message events are handled in the order they arrived. A task's exception reaches the
        // thread's uncaught exception handler.
        executor.execute(r);
    }

    /**
     * 连接服务器
     * @param uid 用户的id
     */
    public synchronized static void connect(String uid,ConnectListener listener) {
        // Synchronized on the BmobIM class, so concurrent connect calls run one after another.
        BmobIMClient.connectWithoutCheck(uid, listener);
    }

    /**
     * 与服务器断开连接
     *
     */
    public void disConnect() {
        BmobIMClient.getInstance().disConnect();
    }

    /**设置连接状态监听
     *
     */
    public void setOnConnectStatusChangeListener(ConnectStatusChangeListener listener) {
        BmobIMClient.getInstance().setOnConnectStatusChangeListener(listener);
    }

    /**获取当前连接状态
     *
     */
    public ConnectionStatus getCurrentStatus() {
        return BmobIMClient.getInstance().getCurrentConnectStatus();
    }

    /**创建私聊对话
     *
     * @param user 对方的用户信息
     * @param listener
     */
    public BmobIMConversation startPrivateConversation (BmobIMUserInfo user, ConversationListener listener) {
        return BmobIMClient.getInstance().startPrivateConversation(user, listener);
    }

    /**创建私聊对话
     *
     * @param user 对方的用户信息
     * @param isTransient 是否临时会话
     * @param listener
     */
    public BmobIMConversation startPrivateConversation (BmobIMUserInfo user, boolean isTransient, ConversationListener listener) {
        return BmobIMClient.getInstance().startPrivateConversation(user, isTransient, listener);
    }

    /**获取所有的会话
     *
     */
    public List<BmobIMConversation> loadAllConversation() {
        return BmobIMClient.getInstance().loadAllConversation();
    }

    /**
     * 删除指定的会话
     * @param conversationId
     */
    public void deleteConversation(String conversationId){
        BmobIMClient.getInstance().deleteConversation(conversationId);
    }

    /**
     * 删除指定的会话
     * @param conversation
     */
    public void deleteConversation(BmobIMConversation conversation){
        BmobIMClient.getInstance().deleteConversation(conversation);
    }

    /**
     * 清空所有的会话
     */
    public void clearAllConversation(){
        BmobIMClient.getInstance().clearAllConversation();
    }

    /**获取当前用户的user id
     *
     */
    public String getCurrentUid() {
        return BmobIMClient.getInstance().getCurrentUid();
    }

    /**更新用户数据
     *
     * @param users
     */
    public void updateBatchUserInfo(List<BmobIMUserInfo> users){
        BmobIMClient.getInstance().updateBatchUserInfo(users);
    }

    /**
     * 更新用户头像和昵称
     * @param user
     */
    public void updateUserInfo(BmobIMUserInfo user){
        // Looks up the cached record for the user's id, copies only avatar and name from the
        // argument onto it, and writes it back as a one-element batch through updateBatchUserInfo.
        BmobIMUserInfo u = BmobIMClient.getInstance().getCacheUserInfo(user.getUserId(),user);
        u.setAvatar(user.getAvatar());
        u.setName(user.getName());
        List<BmobIMUserInfo> infos = new ArrayList<>();
        infos.add(u);
        BmobIMClient.getInstance().updateBatchUserInfo(infos);
    }

    /**获取指定会话的未读消息总数
     *
     * @param conversationId
     */
    public long getUnReadCount(String conversationId) {
        return BmobIMClient.getInstance().getUnReadCount(conversationId);
    }

    /**获取全部会话的未读消息总数
     *
     */
    public long getAllUnReadCount() {
        return BmobIMClient.getInstance().getAllUnReadCount();
    }

    /**获取指定用户的信息
     *
     * @param uid
     */
    public BmobIMUserInfo getUserInfo(String uid) {
        return BmobIMClient.getInstance().getUserInfo(uid);
    }

    /**更新会话的信息
     *
     * @param conversation 会话
     */
    public void updateConversation(BmobIMConversation conversation) {
        BmobIMClient.getInstance().updateConversation(conversation);
    }

    /**清空信息
     *
     */
    public void clear() {
        BmobIMClient.getInstance().clear();
    }
}
