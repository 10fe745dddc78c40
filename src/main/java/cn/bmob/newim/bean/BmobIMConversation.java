/*
 * Represents one chat conversation. It is both a greenDAO-style database row and the handle for
 * sending, loading, deleting and marking messages as read. A send first runs checkMessage and then
 * checkClient, then fills in the sender, the timestamps and the conversation fields. A transient
 * conversation passes the message straight to the client. A stored conversation saves the message
 * locally with SENDING status, calls internalStart, and then either uploads the file first or goes
 * to processSend. Queries and deletes go to the BmobIMDBManager of the client's current uid, so
 * the transient client field must be set (obtain does this) before those calls work.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.newim.listener.OperationListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.BmobListener;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 - 聊天会话
 */
public class BmobIMConversation implements Serializable {

    /**
     * When true, needsStoredSend sends without saving anything locally, and obtain leaves the
     * copy's id null; the transient keyword keeps it out of Java serialization.
     */
    protected transient boolean isTransient;
    /**
     * Not serialized; while null, checkClient fails and every method guarded by it returns without
     * touching the database.
     */
    public transient BmobIMClient client;
    /**
     * Set to the current time only by the five-argument constructor; obtain does not copy it, so
     * copies start at 0.
     */
    long updateTime;
    /**
     * Local row key. sendMessage stores it as the message's ckeyId, and getMessages uses it to
     * query the related messages.
     */
    private Long id;
    /**
     * 会话id
     */
    private String conversationId;
    /**
     * 会话类型
     */
    private int conversationType;
    /**
     * 会话标题
     */
    private String conversationTitle;
    /**
     * 会话头像
     */
    private String conversationIcon;
    /**
     * 未读数量，该属性不做持久化
     */
    private transient int unreadCount;
    /**
     * 是否置顶
     */
    private Boolean isTop;
    /**
     * 当前会话的聊天草稿内容
     */
    private String draft;

    /**
     * Cache filled lazily by getMessages and cleared by resetMessages; changes made to this list
     * are not written back.
     */
    private List<BmobIMMessage> messages;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;
    /**
     * Used for active entity operations.
     */
    private transient ConversationDao myDao;

    public BmobIMConversation() {
    }

    public BmobIMConversation(Long id) {
        this.id = id;
    }

    /**
     * Row-loading constructor; it always marks the conversation as persistent (isTransient false),
     * even though unreadCount is not persisted.
     */
    public BmobIMConversation(Long id, String conversationId, int conversationType, String conversationTitle,
                              String conversationIcon, int unreadCount, long updateTime, Boolean isTop, String draft) {
        this.id = id;
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.conversationTitle = conversationTitle;
        this.conversationIcon = conversationIcon;
        this.unreadCount = unreadCount;
        this.updateTime = updateTime;
        this.isTop = isTop;
        this.draft = draft;
        this.isTransient = false;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update, refresh and getMessages
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getConversationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getConversationIcon() {
        return conversationIcon;
    }

    public void setConversationIcon(String conversationIcon) {
        this.conversationIcon = conversationIcon;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public Boolean getIsTop() {
        return isTop;
    }

    public void setIsTop(Boolean isTop) {
        this.isTop = isTop;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<BmobIMMessage> getMessages() {
        // Double-checked load: the query runs outside the lock, so two first callers may both
        // query, but only the first result is kept and later calls return that same list.
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loads the messages whose foreign key equals this conversation's id.
            List<BmobIMMessage> messagesNew = daoSession.getMessageDao()._queryBmobIMConversation_Messages(id);
            synchronized (this) {
                if (messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetMessages() {
        messages = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Requires a prior __setDaoSession with a non-null session; otherwise the call fails
        // before reaching the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * 判断是否是仅用于传输
     */
    public boolean isTransient() {
        return isTransient;
    }

    public void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    //-----------------------------------下面是一些方法

    /**
     * 创建一个实例
     *
     * @param conversationType  会话类型
     * @param conversationId    会话ID
     * @param conversationTitle 会话标题
     * @param conversationIcon  会话图标
     * @param isTransient       是否临时会话
     */
    public BmobIMConversation(int conversationType, String conversationId, String conversationTitle,
                              String conversationIcon, boolean isTransient) {
        // Leaves id null, so the conversation has no database row until one is assigned.
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.conversationTitle = conversationTitle;
        this.conversationIcon = conversationIcon;
        // Stamps creation time in milliseconds; the other constructors leave updateTime at 0
        // unless it is passed in.
        this.updateTime = System.currentTimeMillis();
        this.isTransient = isTransient;
    }

    /**
     * Builds a fresh copy bound to the given client, carrying only id, conversationId, type,
     * title, icon and the transient flag; unreadCount, isTop, draft and updateTime are not copied.
     */
    public static BmobIMConversation obtain(BmobIMClient client, BmobIMConversation conversation) {
        BmobIMConversation newConversation = new BmobIMConversation();
        newConversation.client = client;
        if (!conversation.isTransient()) {
            Long id = conversation.getId();
            if (id == null) {
                // With no id on the source, the row id is taken from the client's own stored
                // conversation with the same conversationId.
                newConversation.setId(client.getConversation(conversation.getConversationId()).getId());
            } else {
                newConversation.setId(id);
            }
        }
        newConversation.setConversationId(conversation.getConversationId());
        newConversation.setConversationType(conversation.getConversationType());
        newConversation.setConversationTitle(conversation.getConversationTitle());
        newConversation.setConversationIcon(conversation.getConversationIcon());
        newConversation.setIsTransient(conversation.isTransient());
        return newConversation;
    }

    /**
     * Returns true only when a client is attached and its current uid is non-empty. Otherwise it
     * reports ERROR_SDK_PARAMS_NULL to the listener, or only logs when the listener is null, and
     * callers return at once.
     */
    private boolean checkClient(BmobListener listener) {
        boolean valid = false;
        if (client == null) {
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "client disconnect"));
            } else {
                IMLogger.info("client disconnect");
            }
        } else if (TextUtils.isEmpty(client.getCurrentUid())) {
            if (listener != null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "uid is null"));
            } else {
                IMLogger.info("uid is null");
            }
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 检查消息
     */
    private boolean checkMessage(BmobIMMessage msg, BmobListener listener) {
        // Text messages, and any message whose isTransient field is set, need non-blank content
        // shorter than 102400 characters; for example "   " trims to empty and is rejected, and a
        // length of exactly 102400 is rejected while 102399 passes.
        if (BmobIMMessageType.getMessageTypeValue(msg.getMsgType()) == BmobIMMessageType.TEXT.getValue() || msg.isTransient) {
            String content = msg.getContent();
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
                // Errors are passed to listener.internalDone without a null check, so every caller
                // of checkMessage must supply a listener.
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_MESSAGE_NULL.getCode(), ResponseCode.ERROR_SDK_MESSAGE_NULL.getMessage()));
                return false;
            } else if (content.length() >= 102400L) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_TOO_LARGET_CONTENT.getCode(), ResponseCode.ERROR_SDK_TOO_LARGET_CONTENT.getMessage()));
                return false;
            }
        }
        // A file message must have a remote URL or a local path, and a local path, when present,
        // must point to an existing file; a missing file is reported as ERROR_SDK_FILE_NOT_EXIST.
        if (BmobIMFileMessage.class.isAssignableFrom(msg.getClass())) {
            BmobIMFileMessage fileMsg = (BmobIMFileMessage) msg;
            if (TextUtils.isEmpty(fileMsg.getRemoteUrl()) && TextUtils.isEmpty(fileMsg.getLocalPath())) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getCode(), ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getMessage()));
                return false;
            }
            if (!TextUtils.isEmpty(fileMsg.getLocalPath())) {
                File file = new File(fileMsg.getLocalPath());
                if (!file.exists()) {//本地文件不存在
                    listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getCode(), ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getMessage()));
                    return false;
                }
            }
        }
        // The empty-type check runs last, after the type has already been looked up for the text
        // check.
        if (TextUtils.isEmpty(msg.getMsgType())) {
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getCode(), ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * 同步方式发送一条消息，阻塞直到发送回调完成
     */
    public BmobIMMessage sendMessage(final BmobIMMessage msg) {
        // Blocks the calling thread until SyncMessageSendListener counts the latch down. If the
        // wait is interrupted, the thread's interrupt flag is set again and resultSendMessage.t is
        // returned as it stands at that moment.
        final CountDownLatch latch = new CountDownLatch(1);
        final OperationListener.Result<BmobIMMessage> resultSendMessage = new OperationListener.Result<BmobIMMessage>();
        sendMessage(msg, new SyncMessageSendListener(this,resultSendMessage, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return resultSendMessage.t;
    }

    /**
     * 异步发送一条消息
     *
     * @param msg
     * @param listener
     */
    public void sendMessage(BmobIMMessage msg, MessageSendListener listener) {
        // Message validation runs before the client check, so an invalid message is reported even
        // when no client is attached.
        if (!checkMessage(msg, listener)) {
            return;
        }
        if (!checkClient(listener)) {
            return;
        }
        // The uid is the default sender id and also selects the per-user database in
        // BmobIMDBManager.
        final String uid = client.getCurrentUid();
        // 初始化消息
        if (TextUtils.isEmpty(msg.getFromId())) {
            msg.setFromId(uid);
        }
        // 初始化消息发送和创建时间
        if (msg.getCreateTime() == 0 || msg.getUpdateTime() == 0) {
            msg.setCreateTime(System.currentTimeMillis());
            msg.setUpdateTime(System.currentTimeMillis());
        }
        // A type value of 0 or less marks a custom message. It must extend BmobIMExtraMessage to
        // get an extra map carrying the isTransient flag; any other class throws
        // IllegalArgumentException instead of reporting to the listener.
        if (BmobIMMessageType.getMessageTypeValue(msg.getMsgType()) <= 0) {//自定义消息
            if (BmobIMExtraMessage.class.isAssignableFrom(msg.getClass())) {
                BmobIMExtraMessage extraMsg = (BmobIMExtraMessage) msg;
                extraMsg.setExtraMap(createExtra(true, extraMsg.getExtraMap(), extraMsg));//生成Extra字段
            } else {
                throw new IllegalArgumentException("your custom message must be extends BmobIMExtraMessage");
            }
        }
        // 重新设置会话ID和类型
        msg.setToId(conversationId);
        msg.setConversationId(conversationId);
        msg.setConversationType(conversationType);
        // 在回调internalStart之前设置好ckeyId和ukeyId并存入数据库
        if (needsStoredSend(msg,listener)) {
            // A stored message starts as SENDING, counts as read because it is the user's own, and
            // is linked to this conversation's row and to the sender's cached user row.
            msg.setSendStatus(BmobIMSendStatus.SENDING.getStatus());
            msg.setReceiveStatus(BmobIMReceiveStatus.READED.getStatus());
            msg.setCkeyId(this.id);
            msg.setUKeyId(client.getCacheUserInfo(uid, new BmobIMUserInfo(uid, "", "")).getId());
            String local = null;
            // With no remote URL, a file message's content becomes its local path; resendMessage
            // later reads that content back as the path to re-upload. Otherwise the content is the
            // remote URL, and local stays null.
            if (BmobIMFileMessage.class.isAssignableFrom(msg.getClass())) {//暂时只处理文件类型的消息
                BmobIMFileMessage fileMsg = (BmobIMFileMessage) msg;
                if (TextUtils.isEmpty(fileMsg.getRemoteUrl())) {//文件不存在网络，需要重新上传
                    local = fileMsg.getLocalPath();
                    msg.setContent(local);
                } else {
                    msg.setContent(fileMsg.getRemoteUrl());
                }
                fileMsg.setExtraMap(createExtra(false, fileMsg.getExtraMap(), fileMsg));//生成Extra字段
            }else if(BmobIMLocationMessage.class.isAssignableFrom(msg.getClass())){
                BmobIMLocationMessage locationMsg = (BmobIMLocationMessage) msg;
                // Location messages store the address as content and their metadata in extra.
                msg.setContent(locationMsg.getAddress());
                locationMsg.setExtraMap(createExtra(false, locationMsg.getExtraMap(), locationMsg));//生成Extra字段
            }
            IMLogger.debug("local:" + local);
            //先将消息存到本地
            BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(msg);
            //处理结果回调，以及执行上传等操作
            // internalStart comes after the local insert, so the listener always sees a message
            // already saved with SENDING status.
            listener.internalStart(msg);
            // Only file messages without a remote URL are uploaded first, through
            // FileUploadSendListener, which gets the local path. Every other stored message goes
            // straight to processSend with no local path.
            if (BmobIMFileMessage.class.isAssignableFrom(msg.getClass())) {//暂时只处理文件类型的消息
                if (TextUtils.isEmpty(((BmobIMFileMessage) msg).getRemoteUrl())) {//文件不存在网络，需要重新上传
                    ((BmobIMFileMessage) msg).upload(new FileUploadSendListener(this, msg, uid, local, listener));
                } else {
                    processSend(false, uid, null, msg, listener);
                }
            } else {
                processSend(false, uid, null, msg, listener);
            }
        }
    }

    /**
     * 创建消息的extra字段
     *
     * @param isTransient 为true时写入isTransient标记，为false时写入文件或位置的元数据
     * @param map         消息原有的extra字段
     * @param msg         消息实体
     * @return
     */
    private Map<String, Object> createExtra(boolean isTransient, Map<String, Object> map, BmobIMMessage msg) {
        // Copies the caller's map into a new HashMap, so the message's original extra map is never
        // modified in place.
        Map<String, Object> extra = new HashMap<>();
        if (map != null) {
            extra.putAll(map);
        }
        if (!isTransient) {
            Map<String, Object> attr = null;
            // Each cast relies on msgType matching the concrete class. For an image with a
            // readable local path, getFileMetaData returns a map whose "metaData" entry (format,
            // width, height, size) is copied into extra; with an empty local path it returns null
            // and no metaData key is added.
            if (msg.getMsgType().equals(BmobIMMessageType.IMAGE.getType())) {
                attr = ((BmobIMImageMessage) msg).getFileMetaData();
            } else if (msg.getMsgType().equals(BmobIMMessageType.VOICE.getType())) {
                attr = ((BmobIMAudioMessage) msg).getFileMetaData();
            } else if (msg.getMsgType().equals(BmobIMMessageType.VIDEO.getType())) {
                attr = ((BmobIMVideoMessage) msg).getFileMetaData();
            }else if(msg.getMsgType().equals(BmobIMMessageType.LOCATION.getType())){
                attr = ((BmobIMLocationMessage) msg).getMetaData();
            }
            if (attr != null && attr.containsKey("metaData")) {
                extra.put("metaData", attr.get("metaData"));//添加metaData到extra字段
            }
        } else {
            // Custom messages only get the transient flag; no file or location metadata is read on
            // this branch.
            extra.put("isTransient", msg.isTransient());
        }
        return extra;
    }

    /**
     * 异步方式重发一条消息
     *
     * @param msg
     * @param listener
     */
    public void resendMessage(BmobIMMessage msg, MessageSendListener listener) {
        // No checkMessage here: a resend trusts that the message was validated when first sent.
        if (!checkClient(listener)) {
            return;
        }
        String uid = client.getCurrentUid();
        if (BmobIMFileMessage.class.isAssignableFrom(msg.getClass())) {
            // A failed upload is uploaded again from the path kept in content. A failed send is
            // resent without uploading. A file message in any other status is ignored, and the
            // listener is never called.
            if (msg.getSendStatus() == BmobIMSendStatus.UPLOADAILED.getStatus()) {//上传失败的，需要重新上传
                String local = msg.getContent();
                IMLogger.debug("resendMessage-->local：" + local);
                // A new file message is built only to wrap the path in a BmobFile for upload; the
                // original message is what FileUploadResendListener receives.
                new BmobIMFileMessage(local).upload(new FileUploadResendListener(this, msg, uid, local, listener));
            } else if (msg.getSendStatus() == BmobIMSendStatus.SENDFAILED.getStatus()) {
                processSend(true, uid, null, msg, listener);
            }
        } else {
            processSend(true, uid, null, msg, listener);
        }
    }

    /**
     * 临时会话仅仅执行发送而没有任何其他操作，此时返回false；否则返回true，由调用方保存后发送
     *
     * @param msg
     * @param listener
     * @return
     */
    private boolean needsStoredSend(BmobIMMessage msg, MessageSendListener listener) {
        // This check has a side effect: a transient conversation sends right here through
        // MessageSendDelegateListener, so a false result means the caller must not send again.
        boolean storedSend = true;
        if (isTransient()){// 如果是仅仅传输的话，不需要进行其他处理
            client.sendMessage(msg, new MessageSendDelegateListener(this,listener,msg));
            storedSend = false;
        }
        return storedSend;
    }

    /**
     * 执行发送，并通过回调处理发送结果
     */
    final void processSend(final boolean isResend, final String uid, String local, final BmobIMMessage msg, final MessageSendListener listener){
        //执行发送操作
        client.sendMessage(msg, new SendResultSaveListener(this, isResend, msg, uid, local, listener));
    }

    /**
     * 加载会话的消息：msg有创建时间时加载该时间之前的消息，否则加载最新的消息
     *
     * @param listener
     */
    public void queryMessages(BmobIMMessage msg, final int limit, final MessagesQueryListener listener) {
        // A message with createTime above 0 pages backwards from that time; a null message or a
        // createTime of 0 loads the newest limit messages.
        if (msg != null && msg.getCreateTime() > 0) {
            loadMoreMessages(msg.getCreateTime(), limit, listener);
        } else {
            loadMessages(limit, listener);
        }
    }

    /**
     * 从本地数据库加载会话的limit条消息
     *
     * @param listener
     */
    private void loadMessages(final int limit, final MessagesQueryListener listener) {
        if (!checkClient(listener)) {
            return;
        }
        //查询本地数据库
        BmobIMDBManager.getInstance(client.getCurrentUid()).loadMessages(conversationId, limit, new MessagesQueryForwarder(this,listener));
    }

    /**
     * 根据消息创建的时间，从本地数据库加载会话的limit条消息
     *
     * @param time
     * @param listener
     */
    private void loadMoreMessages(final long time, final int limit, final MessagesQueryListener listener) {
        if (!checkClient(listener)) {
            return;
        }
        //查询本地数据库
        BmobIMDBManager.getInstance(client.getCurrentUid()).loadMoreMessages(conversationId, time, limit, new MessagesQueryForwarder(this,listener));
    }

    /**
     * 删除单条消息
     *
     * @param message
     */
    public void deleteMessage(BmobIMMessage message) {
        // With a null listener, a missing client or uid is only logged, and the delete is silently
        // skipped.
        if (checkClient(null)) {
            BmobIMDBManager.getInstance(client.getCurrentUid()).deleteMessage(message);
        }
    }

    /**
     * 批量删除消息
     *
     * @param messages
     */
    public void deleteBatchMessage(List<BmobIMMessage> messages) {
        if (checkClient(null)) {
            BmobIMDBManager.getInstance(client.getCurrentUid()).deleteBatchMessages(messages);
        }
    }

    /**
     * 清空该会话的消息：isReserveConversation为true时保留会话，为false时同时删除该会话
     */
    public void clearMessage(final boolean isReserveConversation) {
        clearMessage(isReserveConversation, null);
    }

    public void clearMessage() {
        clearMessage(true);
    }

    /**
     * Messages are cleared first, and the conversation row is deleted only when it is not to be
     * kept. On success the listener, if any, gets internalDone(null); on a client failure
     * checkClient reports the error instead.
     */
    public void clearMessage(boolean isReserveConversation, MessageListener listener) {
        if (!checkClient(listener)) {
            return;
        }
        BmobIMDBManager.getInstance(client.getCurrentUid()).clearMessage(conversationId);
        if (!isReserveConversation) {
            BmobIMDBManager.getInstance(client.getCurrentUid()).deleteConversation(conversationId);
        }
        if (listener != null) {
            listener.internalDone(null);
        }
    }

    /**
     * 将接收到的消息设置为已读并保存到本地
     *
     * @param message
     */
    public void updateReceiveStatus(BmobIMMessage message) {
        // Does not go through checkClient, so an attached client is required; transient messages
        // are left unchanged and are not saved.
        if (!message.isTransient()) {
            message.setReceiveStatus(BmobIMReceiveStatus.READED.getStatus());
            BmobIMDBManager.getInstance(client.getCurrentUid()).insertOrUpdateMessage(message);
        } else {
            IMLogger.debug("msg is transient");
        }
    }

    /**
     * 更新本地数据库中该会话消息的接收状态
     */
    public void updateLocalCache() {
        if (checkClient(null)) {
            // Applies the receive-status update to every locally stored message of this
            // conversation id.
            BmobIMDBManager.getInstance(client.getCurrentUid()).updateReceiveStatus(conversationId);
        }
    }
}
