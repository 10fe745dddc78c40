/*
 * Maps BmobIMMessage objects to rows of one SQLite table and back. DaoMaster calls createTable and
 * dropTable, and the session constructs the DAO. The greenDAO base class drives bindValues on
 * insert and update, readEntity and readKey on load, and updateKeyAfterInsert after an insert. The
 * column order in createTable, the Properties ordinals, the bind indices and the cursor offsets
 * must all stay aligned. The DAO also keeps one cached query that lists a conversation's messages
 * by CKEY_ID.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table BMOB_IM_MESSAGE. CKEY_ID points at the conversation row and UKEY_ID at the user
 * row; the transient flag is not stored.
 */
public class MessageDao extends AbstractDao<BmobIMMessage, Long> {

    /**
     * The create and drop SQL write the table name out again rather than using this constant, so
     * renaming means changing all three.
     */
    public static final String TABLENAME = "BMOB_IM_MESSAGE";

    /**
     * Properties of entity BmobIMMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position and serves as the cursor offset in readEntity;
         * the bind index is one higher. So CkeyId at ordinal 12 binds at 13 and is read at offset
         * + 12. A new column must be appended here, in createTable, in bindValues and in both
         * readEntity methods together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FromId = new Property(1, String.class, "fromId", false, "FROM_ID");
        public final static Property ToId = new Property(2, String.class, "toId", false, "TO_ID");
        public final static Property MsgType = new Property(3, String.class, "msgType", false, "MSG_TYPE");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property Extra = new Property(5, String.class, "extra", false, "EXTRA");
        /**
         * A primitive long gives a NOT NULL column that readEntity reads without an isNull check;
         * the same holds for UpdateTime and the three int columns.
         */
        public final static Property CreateTime = new Property(6, long.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(7, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property ConversationId = new Property(8, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property ConversationType = new Property(9, int.class, "conversationType", false, "CONVERSATION_TYPE");
        public final static Property SendStatus = new Property(10, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property ReceiveStatus = new Property(11, int.class, "receiveStatus", false, "RECEIVE_STATUS");
        public final static Property CkeyId = new Property(12, Long.class, "ckeyId", false, "CKEY_ID");
        public final static Property UKeyId = new Property(13, Long.class, "uKeyId", false, "UKEY_ID");
    }

    /**
     * Kept so that attachEntity can give every message this DAO stores or loads the session; the
     * super call passes it to the base class as well.
     */
    private DaoSession daoSession;

    /**
     * Built on the first relationship lookup and reused afterwards; creation is guarded by
     * synchronized (this).
     */
    private Query<BmobIMMessage> bmobIMConversation_MessagesQuery;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table makes this a no-op; with false the statement
        // fails, so that form suits only a new database.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so it is SQLite's rowid; a null id on insert lets
        // AUTOINCREMENT choose a value above any used before in this table, even after deletes.
        db.execSQL("CREATE TABLE " + constraint + "'BMOB_IM_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FROM_ID' TEXT," + // 1: fromId
                "'TO_ID' TEXT," + // 2: toId
                "'MSG_TYPE' TEXT," + // 3: msgType
                "'CONTENT' TEXT," + // 4: content
                "'EXTRA' TEXT," + // 5: extra
                "'CREATE_TIME' INTEGER NOT NULL ," + // 6: createTime
                "'UPDATE_TIME' INTEGER NOT NULL ," + // 7: updateTime
                "'CONVERSATION_ID' TEXT," + // 8: conversationId
                "'CONVERSATION_TYPE' INTEGER NOT NULL ," + // 9: conversationType
                "'SEND_STATUS' INTEGER NOT NULL ," + // 10: sendStatus
                "'RECEIVE_STATUS' INTEGER NOT NULL ," + // 11: receiveStatus
                "'CKEY_ID' INTEGER," + // 12: ckeyId
                "'UKEY_ID' INTEGER);"); // 13: uKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there succeeds quietly; with false it
        // throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BMOB_IM_MESSAGE'";
        db.execSQL(sql);
    }

    /**
     * The type is read through getMsgType, so typed messages (image, voice...) store their own
     * type.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMMessage entity) {
        // The compiled statement is reused across entities, so it is cleared first and every
        // skipped null field binds as NULL instead of keeping the previous entity's value. For
        // example, a message with no extra stored right after one with extra gets NULL in EXTRA.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns a fresh _id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String fromId = entity.getFromId();
        if (fromId != null) {
            stmt.bindString(2, fromId);
        }
        String toId = entity.getToId();
        if (toId != null) {
            stmt.bindString(3, toId);
        }
        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(4, msgType);
        }
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(6, extra);
        }
        // Primitive getters need no null check; these fill the NOT NULL columns.
        stmt.bindLong(7, entity.getCreateTime());
        stmt.bindLong(8, entity.getUpdateTime());
        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(9, conversationId);
        }
        stmt.bindLong(10, entity.getConversationType());
        stmt.bindLong(11, entity.getSendStatus());
        stmt.bindLong(12, entity.getReceiveStatus());
        // A null ckeyId or uKeyId stays NULL, so a message is stored even without a linked
        // conversation or user row.
        Long ckeyId = entity.getCkeyId();
        if (ckeyId != null) {
            stmt.bindLong(13, ckeyId);
        }
        Long uKeyId = entity.getUKeyId();
        if (uKeyId != null) {
            stmt.bindLong(14, uKeyId);
        }
    }

    @Override
    protected void attachEntity(BmobIMMessage entity) {
        // super keeps the base class's attach step, and then the message receives this DAO's
        // session; UserDao does not do this second step.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first message column at the given offset; a NULL _id reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BmobIMMessage readEntity(Cursor cursor, int offset) {
        // The offset lets the same code read rows whose message columns start later in the cursor,
        // not only at column 0.
        BmobIMMessage entity = new BmobIMMessage( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fromId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // toId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msgType
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // extra
                cursor.getLong(offset + 6), // createTime
                cursor.getLong(offset + 7), // updateTime
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // conversationId
                cursor.getInt(offset + 9), // conversationType
                cursor.getInt(offset + 10), // sendStatus
                cursor.getInt(offset + 11), // receiveStatus
                cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // ckeyId
                cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // uKeyId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BmobIMMessage entity, int offset) {
        // Overwrites every field of an existing object in place, setting nullable fields back to
        // null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFromId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setToId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsgType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setExtra(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTime(cursor.getLong(offset + 6));
        entity.setUpdateTime(cursor.getLong(offset + 7));
        entity.setConversationId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setConversationType(cursor.getInt(offset + 9));
        entity.setSendStatus(cursor.getInt(offset + 10));
        entity.setReceiveStatus(cursor.getInt(offset + 11));
        entity.setCkeyId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUKeyId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
    }

    @Override
    protected Long updateKeyAfterInsert(BmobIMMessage entity, long rowId) {
        // For an INTEGER PRIMARY KEY the insert's rowid is the new _id, so an insert returning row
        // 42 sets the message's id to 42 and later updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BmobIMMessage entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets the base class write keys back into objects after insert and treat them as
        // attached.
        return true;
    }

    /** Internal query to resolve the "messages" to-many relationship of BmobIMConversation, newest first. */
    public List<BmobIMMessage> _queryBmobIMConversation_Messages(Long ckeyId) {
        // The lock makes two threads racing on the first call build only one query.
        synchronized (this) {
            if (bmobIMConversation_MessagesQuery == null) {
                QueryBuilder<BmobIMMessage> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real conversation key is set on each
                // call below.
                queryBuilder.where(Properties.CkeyId.eq(null));
                // Newest first by CREATE_TIME; rows with equal times come back in no fixed order.
                queryBuilder.orderDesc(Properties.CreateTime);
                bmobIMConversation_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by the calling thread, so setting the parameter
        // here does not change the value another thread is using.
        Query<BmobIMMessage> query = bmobIMConversation_MessagesQuery.forCurrentThread();
        query.setParameter(0, ckeyId);
        return query.list();
    }
}
