/*
 * Maps BmobIMConversation objects to rows of the BMOB_IM_CONVERSATION table for greenDAO.
 * createTable and dropTable manage the schema. bindValues writes an entity's fields into an insert
 * or update statement, and the two readEntity methods read a cursor row back, one building a new
 * object and the other refreshing an existing one. All three share column positions: Properties
 * ordinal n is bind index n+1 and cursor column offset+n. After an insert, the generated row id is
 * written into the entity, and every entity this DAO attaches receives the session so it can
 * resolve its relations.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMConversation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BMOB_IM_CONVERSATION. CONVERSATION_ID is unique; the unread count is not stored
 * (it is counted from the messages).
 */
public class ConversationDao extends AbstractDao<BmobIMConversation, Long> {

    public static final String TABLENAME = "BMOB_IM_CONVERSATION";

    /**
     * Properties of entity BmobIMConversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 7 must stay in step with the column order in createTable, the indices in
         * bindValues and the offsets in readEntity; changing one means changing all of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationId = new Property(1, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property ConversationType = new Property(2, int.class, "conversationType", false, "CONVERSATION_TYPE");
        public final static Property ConversationTitle = new Property(3, String.class, "conversationTitle", false, "CONVERSATION_TITLE");
        public final static Property ConversationIcon = new Property(4, String.class, "conversationIcon", false, "CONVERSATION_ICON");
        public final static Property UpdateTime = new Property(5, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property IsTop = new Property(6, Boolean.class, "isTop", false, "IS_TOP");
        public final static Property Draft = new Property(7, String.class, "draft", false, "DRAFT");
    }

    /**
     * Kept to hand to entities in attachEntity.
     */
    private DaoSession daoSession;

    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists lets schema setup run on an existing database without failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // UNIQUE makes an insert fail when a second row has the same non-null CONVERSATION_ID,
        // while SQLite lets several NULL ids coexist; AUTOINCREMENT never reuses the row id of a
        // deleted row.
        db.execSQL("CREATE TABLE " + constraint + "'BMOB_IM_CONVERSATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CONVERSATION_ID' TEXT UNIQUE ," + // 1: conversationId
                "'CONVERSATION_TYPE' INTEGER NOT NULL ," + // 2: conversationType
                "'CONVERSATION_TITLE' TEXT," + // 3: conversationTitle
                "'CONVERSATION_ICON' TEXT," + // 4: conversationIcon
                "'UPDATE_TIME' INTEGER NOT NULL ," + // 5: updateTime
                "'IS_TOP' INTEGER," + // 6: isTop
                "'DRAFT' TEXT);"); // 7: draft
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists avoids an error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BMOB_IM_CONVERSATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMConversation entity) {
        // Bindings are cleared first because the statement may be reused, so a null field that is
        // left unbound is written as NULL rather than as the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the primary key unbound, so SQLite assigns a new row id on insert.
            stmt.bindLong(1, id);
        }
        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(2, conversationId);
        }
        // Primitive fields are always bound, matching their NOT NULL columns.
        stmt.bindLong(3, entity.getConversationType());
        String conversationTitle = entity.getConversationTitle();
        if (conversationTitle != null) {
            stmt.bindString(4, conversationTitle);
        }
        String conversationIcon = entity.getConversationIcon();
        if (conversationIcon != null) {
            stmt.bindString(5, conversationIcon);
        }
        stmt.bindLong(6, entity.getUpdateTime());
        Boolean isTop = entity.getIsTop();
        if (isTop != null) {
            // Stored as 1 or 0; a null isTop stays NULL, which readEntity maps back to null, not
            // false.
            stmt.bindLong(7, isTop ? 1L : 0L);
        }
        String draft = entity.getDraft();
        if (draft != null) {
            stmt.bindString(8, draft);
        }
    }

    @Override
    protected void attachEntity(BmobIMConversation entity) {
        super.attachEntity(entity);
        // Gives each entity that greenDAO attaches the session it needs to load its relations.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BmobIMConversation readEntity(Cursor cursor, int offset) {
        // Cursor columns and constructor arguments diverge after the icon: cursor column offset+5
        // is updateTime, yet it is the seventh argument, because unreadCount comes before it.
        BmobIMConversation entity = new BmobIMConversation( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationId
                cursor.getInt(offset + 2), // conversationType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // conversationTitle
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // conversationIcon
                0, // unreadCount, not stored
                cursor.getLong(offset + 5), // updateTime
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isTop
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // draft
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BmobIMConversation entity, int offset) {
        // Refreshes an existing object in place; its unread count is left as it was, since no
        // column holds it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConversationType(cursor.getInt(offset + 2));
        entity.setConversationTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setConversationIcon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUpdateTime(cursor.getLong(offset + 5));
        entity.setIsTop(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setDraft(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(BmobIMConversation entity, long rowId) {
        // Example: an insert that gets row id 12 sets the entity's id to 12, so later updates and
        // relation keys use it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BmobIMConversation entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows greenDAO's update operations on this table.
        return true;
    }
}
