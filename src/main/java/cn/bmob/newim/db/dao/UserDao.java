/*
 * Maps BmobIMUserInfo objects to the four columns of BMOB_IM_USER, whose order in createTable,
 * Properties, bindValues and readEntity must agree. DaoMaster creates and drops the table, and the
 * session constructs this DAO. The greenDAO base class calls the bind and read methods when users
 * are stored and loaded. Unlike MessageDao, it does not pass the session to its entities.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMUserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BMOB_IM_USER. USER_ID is unique, so storing a user again (even as a new object)
 * replaces the earlier row.
 */
public class UserDao extends AbstractDao<BmobIMUserInfo, Long> {

    /**
     * The create and drop SQL repeat the name as a literal, so renaming the table means changing
     * them too.
     */
    public static final String TABLENAME = "BMOB_IM_USER";

    /**
     * Properties of entity BmobIMUserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 serve as cursor offsets, and one higher as bind indices: Avatar is read
         * at offset + 3 and bound at index 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // false makes CREATE fail if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // SQLite's UNIQUE lets several rows hold NULL in USER_ID, so users without a userId never
        // clash with each other, while two rows with the same non-null userId do.
        db.execSQL("CREATE TABLE " + constraint + "'BMOB_IM_USER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'USER_ID' TEXT UNIQUE ," + // 1: userId
                "'NAME' TEXT," + // 2: name
                "'AVATAR' TEXT);"); // 3: avatar
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BMOB_IM_USER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMUserInfo entity) {
        // Clears values left on this reused statement by the last entity, so a null name or avatar
        // is stored as NULL rather than as the previous user's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BmobIMUserInfo readEntity(Cursor cursor, int offset) {
        BmobIMUserInfo entity = new BmobIMUserInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // avatar
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BmobIMUserInfo entity, int offset) {
        // Refreshes an existing object from the row, resetting any field whose column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(BmobIMUserInfo entity, long rowId) {
        // The insert's rowid is the _id; writing it back lets later updates and deletes find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BmobIMUserInfo entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
