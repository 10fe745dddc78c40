/*
 * Builds one ConversationDao, MessageDao and UserDao that share this session. Each is made from
 * its own copy of the config that DaoMaster registered. They are registered by entity class so the
 * base session's generic calls find the right DAO. The getters return the same instances for the
 * whole life of the session.
 */
package cn.bmob.newim.db.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session of the DAOs: each DAO gets a copy of its DaoConfig with an identity scope of the given
 * type, so entities loaded twice in one session are the same object.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each config is a per-session clone, so the identity scope set on it stays out of the
     * master's shared map and out of other sessions.
     */
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig userDaoConfig;

    private final ConversationDao conversationDao;
    private final MessageDao messageDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null, and clone then throws, if DaoMaster did not register this DAO class.
        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have a scope, since each takes its config at
        // construction.
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Keys are entity classes, so passing a BmobIMMessage to a generic session method routes
        // it to messageDao.
        registerDao(BmobIMConversation.class, conversationDao);
        registerDao(BmobIMMessage.class, messageDao);
        registerDao(BmobIMUserInfo.class, userDao);
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }
}
