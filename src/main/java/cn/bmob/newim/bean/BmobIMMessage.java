/*
 * Holds one chat message as a local database row and carries it between the server, the app and
 * the greenDAO layer. It is built in one of three ways: from a pushed ReceivedMessage, from an
 * offline-message JSON object, or with every stored field by the full constructor. parse copies
 * one instance onto another. Both server-side constructors mark the message unread and derive
 * isTransient from extra after setExtra has run. The conversation and sender relations are kept as
 * row keys (ckeyId, uKeyId) plus cached objects; the getters reload a cached object through the
 * attached DaoSession when its key has changed, and they update key and object together under the
 * instance lock.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.protocol.json.ReceivedMessage;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.db.dao.UserDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息（本地数据库中的一条消息记录）
 */
public class BmobIMMessage implements Serializable {

    /**
     * Local row key; the full constructor and setId set it, while the server-side constructors
     * leave it null.
     */
    private Long id;
    /**
     * 发送者id
     */
    private String fromId;
    /**
     * 接收者id
     */
    private String toId;
    /**
     * 消息类型，见BmobIMMessageType，或应用自定义的类型
     */
    private String msgType;
    /**
     * 消息内容：文本、文件地址或位置的地址描述
     */
    private String content;
    /**
     * 附加信息，JSON字符串
     */
    private String extra;
    /**
     * 创建时间（毫秒）；接收到的消息为服务器给出的版本号
     */
    private long createTime;
    /**
     * The server-side constructors set it to the same version value as createTime.
     */
    private long updateTime;
    /**
     * 所属会话的id
     */
    private String conversationId;
    /**
     * Holds a BmobIMConversationType value; for received messages it comes from the subType.
     */
    private int conversationType;
    /**
     * 发送状态，见BmobIMSendStatus
     */
    private int sendStatus;
    /**
     * 接收状态，见BmobIMReceiveStatus
     */
    private int receiveStatus;
    /**
     * 所属会话在本地会话表中的id
     */
    private Long ckeyId;
    /**
     * 发送者在本地用户表中的id
     */
    private Long uKeyId;
    /**
     * 是否仅用于传输（不保存到本地），该属性不做持久化
     */
    protected transient boolean isTransient;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached conversation and the ckeyId it was loaded for; the getter reloads whenever ckeyId no
     * longer equals that key.
     */
    private BmobIMConversation bmobIMConversation;
    private transient Long bmobIMConversation__resolvedKey;

    /**
     * Same caching for the sender, checked against uKeyId.
     */
    private BmobIMUserInfo bmobIMUserInfo;
    private transient Long bmobIMUserInfo__resolvedKey;

    public BmobIMMessage() {
    }

    /**
     * Sets every stored field. isTransient, the session and both cached relations keep their
     * defaults, so an object built this way needs __setDaoSession before its relation getters can
     * load anything.
     */
    public BmobIMMessage(Long id, String fromId, String toId, String msgType, String content, String extra,
                         long createTime, long updateTime, String conversationId, int conversationType,
                         int sendStatus, int receiveStatus, Long ckeyId, Long uKeyId) {
        this.id = id;
        this.fromId = fromId;
        this.toId = toId;
        this.msgType = msgType;
        this.content = content;
        this.extra = extra;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.sendStatus = sendStatus;
        this.receiveStatus = receiveStatus;
        this.ckeyId = ckeyId;
        this.uKeyId = uKeyId;
    }

    /**
     * 由服务器推送的消息构建：创建时间为消息的版本号，状态为未读
     */
    public BmobIMMessage(ReceivedMessage received) {
        // toId and conversationId are not set here and stay null until the caller assigns them.
        fromId = received.getFromId();
        msgType = received.getType();
        content = received.getContent();
        conversationType = received.getSubType();
        // setExtra can be overridden, so a subclass such as BmobIMExtraMessage also builds its map
        // here; it must run before readTransient below, which reads the extra field that setExtra
        // sets.
        setExtra(received.getExtra());
        createTime = received.getVersion();
        updateTime = received.getVersion();
        receiveStatus = BmobIMReceiveStatus.UNREAD.getStatus();
        isTransient = readTransient(extra);
    }

    /**
     * 由离线消息的JSON构建，创建时间为消息的版本号，状态为未读。JSON的键与服务器推送的消息相同：
     * <pre>
     * {"fromId":"发送者id", "toId":"接收者id", "type":"消息类型", "subType":会话类型,
     *  "content":"内容", "extra":"附加信息的JSON字符串", "version":毫秒时间}
     * </pre>
     * fromId, type, content and version are required; toId, subType (default PRIVATE) and extra
     * may be left out. An extra holding "isTransient":true marks the message transient.
     */
    public BmobIMMessage(JSONObject json) throws JSONException {
        fromId = json.getString("fromId");
        // optString returns the given fallback, null, when the key is absent, whereas getString
        // throws JSONException for a missing fromId, type, content or version.
        toId = json.optString("toId", null);
        msgType = json.getString("type");
        content = json.getString("content");
        // A missing subType falls back to PRIVATE, that is 1.
        conversationType = json.optInt("subType", BmobIMConversationType.PRIVATE.getValue());
        setExtra(json.optString("extra", null));
        createTime = json.getLong("version");
        // Copies the version just read, as the pushed-message constructor does.
        updateTime = createTime;
        receiveStatus = BmobIMReceiveStatus.UNREAD.getStatus();
        isTransient = readTransient(extra);
    }

    /**
     * The sender of a custom message writes its transient flag into extra (see
     * BmobIMConversation.createExtra); anything that is not such a flag reads as false.
     */
    private static boolean readTransient(String extra) {
        // Examples: null or "" gives false; '{"isTransient":true}' gives true; a non-object string
        // such as 'hello' throws inside and gives false.
        if (TextUtils.isEmpty(extra)) {
            return false;
        }
        try {
            return new JSONObject(extra).optBoolean("isTransient", false);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 将另一条消息的全部字段（包括关联的会话和用户信息）复制到本消息
     */
    protected void parse(BmobIMMessage msg) {
        // Each plain field goes through its setter, so subclass overrides such as the extra map
        // run just as they do on a normal assignment.
        setId(msg.getId());
        setFromId(msg.getFromId());
        setToId(msg.getToId());
        setMsgType(msg.getMsgType());
        setContent(msg.getContent());
        setExtra(msg.getExtra());
        setCreateTime(msg.getCreateTime());
        setUpdateTime(msg.getUpdateTime());
        setConversationId(msg.getConversationId());
        setConversationType(msg.getConversationType());
        setSendStatus(msg.getSendStatus());
        setReceiveStatus(msg.getReceiveStatus());
        // Copied explicitly because the flag is not stored with the row.
        setIsTransient(msg.isTransient());
        // Locks the source on the same monitor that its relation getters and setters use, so each
        // key is copied together with the cached object and resolved key that belong to it.
        synchronized (msg) {
            ckeyId = msg.ckeyId;
            uKeyId = msg.uKeyId;
            bmobIMConversation = msg.bmobIMConversation;
            bmobIMConversation__resolvedKey = msg.bmobIMConversation__resolvedKey;
            bmobIMUserInfo = msg.bmobIMUserInfo;
            bmobIMUserInfo__resolvedKey = msg.bmobIMUserInfo__resolvedKey;
        }
        // Shares the source's session so the copy can load relations lazily too; a detached source
        // gives a detached copy.
        __setDaoSession(msg.daoSession);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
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

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(int receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public Long getCkeyId() {
        return ckeyId;
    }

    public void setCkeyId(Long ckeyId) {
        this.ckeyId = ckeyId;
    }

    public Long getUKeyId() {
        return uKeyId;
    }

    public void setUKeyId(Long uKeyId) {
        this.uKeyId = uKeyId;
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

    /** To-one relationship, resolved on first access. */
    public BmobIMConversation getBmobIMConversation() {
        // Example: with ckeyId 5 and nothing resolved yet, this loads conversation row 5 and
        // records 5 as resolved; after setCkeyId(7) the keys differ, so row 7 is loaded on the
        // next call. The database load runs outside the lock; only the two assignments are locked.
        Long __key = this.ckeyId;
        if (bmobIMConversation__resolvedKey == null || !bmobIMConversation__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // Thrown only when a load is needed and neither the DAO nor parse has attached a
                // session.
                throw new DaoException("Entity is detached from DAO context");
            }
            ConversationDao targetDao = daoSession.getConversationDao();
            BmobIMConversation bmobIMConversationNew = targetDao.load(__key);
            synchronized (this) {
                bmobIMConversation = bmobIMConversationNew;
                bmobIMConversation__resolvedKey = __key;
            }
        }
        return bmobIMConversation;
    }

    public void setBmobIMConversation(BmobIMConversation bmobIMConversation) {
        synchronized (this) {
            this.bmobIMConversation = bmobIMConversation;
            // Keeps the foreign key equal to the object's row id and marks it resolved, so the
            // getter returns this object without a database load; null clears both.
            ckeyId = bmobIMConversation == null ? null : bmobIMConversation.getId();
            bmobIMConversation__resolvedKey = ckeyId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public BmobIMUserInfo getBmobIMUserInfo() {
        // Same lazy loading as the conversation getter, using uKeyId and the user DAO.
        Long __key = this.uKeyId;
        if (bmobIMUserInfo__resolvedKey == null || !bmobIMUserInfo__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            BmobIMUserInfo bmobIMUserInfoNew = targetDao.load(__key);
            synchronized (this) {
                bmobIMUserInfo = bmobIMUserInfoNew;
                bmobIMUserInfo__resolvedKey = __key;
            }
        }
        return bmobIMUserInfo;
    }

    public void setBmobIMUserInfo(BmobIMUserInfo bmobIMUserInfo) {
        synchronized (this) {
            this.bmobIMUserInfo = bmobIMUserInfo;
            // Sets uKeyId from the user's row id and marks it resolved, as the conversation setter
            // does.
            uKeyId = bmobIMUserInfo == null ? null : bmobIMUserInfo.getId();
            bmobIMUserInfo__resolvedKey = uKeyId;
        }
    }
}
