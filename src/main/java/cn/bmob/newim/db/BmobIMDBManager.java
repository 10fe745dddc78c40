package cn.bmob.newim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMReceiveStatus;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoMaster;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.db.dao.MessageDao;
import cn.bmob.newim.db.dao.UserDao;
import cn.bmob.v3.exception.BmobException;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 内部与数据库交互的管理类
 */
public class BmobIMDBManager {

	/**
	 * One manager per uid, each with its own database file. For example, uid "abc" opens "abc.db".
	 * A cleared manager is removed from this map, so the next getInstance opens the file again.
	 */
	private static HashMap<String, BmobIMDBManager> instances = new HashMap<String, BmobIMDBManager>();
	private Context context;
	private DaoMaster.DevOpenHelper dbHelper;
	private String uid = null;

	private BmobIMDBManager(Context context, String uid){
		if(context==null){
			throw new IllegalArgumentException("please call BmobIM.init(context) in your application");
		}
		//先清空，再进行重新绑定
		clear();
		this.context = context.getApplicationContext();
		this.uid = uid;
		String dbName = uid+".db";
		dbHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
	}
	/**获取指定uid的数据库管理器
	 */
	public static BmobIMDBManager getInstance(String uid){
		BmobIMDBManager instance = instances.get(uid);
		if(instance==null){
			instance = new BmobIMDBManager(BmobIM.appContext, uid);
			instances.put(uid, instance);
		}
		return instance;
	}

	/**清空数据库管理器
	 */
	public void clear(){
		// After clear, the manager leaves the cache and its helper is null. Every later query on
		// this object then throws from checkInitialized.
		if(dbHelper!=null){
			instances.remove(uid);
			dbHelper.close();
			dbHelper=null;
			context=null;
			uid=null;
		}
	}

	public String getUid(){
		return uid;
	}

	/**
	 * 只读操作
	 */
	private DaoSession readSession(){
		checkInitialized();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		return daoMaster.newSession();
	}
	/**
	 * 读-写操作
	 */
	private DaoSession writeSession(){
		checkInitialized();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(db);
		return daoMaster.newSession();
	}

	private void checkInitialized(){
		if(dbHelper==null){
			throw new RuntimeException("请初始化db");
		}
	}
	/**获取所有用户
	 */
	public List<BmobIMUserInfo> getAllUserInfo(){
		return readSession().getUserDao().queryBuilder().orderDesc(UserDao.Properties.Id).list();
	}

	/**添加或更新一个用户
	 * @param user
	 */
	public long insertOrUpdateUserInfo(BmobIMUserInfo user){
		keepStoredId(user);
		return writeSession().getUserDao().insertOrReplace(user);
	}

	/**A stored user keeps its row id, so the messages that point at that row still find it.
	 * @param user
	 */
	private void keepStoredId(BmobIMUserInfo user){
		BmobIMUserInfo old = getUserInfo(user.getUserId());
		if(old!=null) user.setId(old.getId());
	}

	/**批量插入用户
	 * @param users
	 */
	public void insertBatchUserInfo(List<BmobIMUserInfo> users){
		if(users!=null && users.size()>0){
			for(BmobIMUserInfo user:users) keepStoredId(user);
			writeSession().getUserDao().insertOrReplaceInTx(users);
		}
	}

	/**根据id获取用户信息
	 * @param userId
	 */
	public BmobIMUserInfo getUserInfo(String userId){
		return readSession().getUserDao().queryBuilder().where(UserDao.Properties.UserId.eq(userId)).build().unique();
	}

	/**插入新的会话
	 * @param conversation
	 */
	public long insertOrReplaceConversation(BmobIMConversation conversation){
		return writeSession().getConversationDao().insertOrReplace(conversation);
	}
	/**插入一个会话，当已存在该会话时则不处理并返回已存在的会话
	 * @param conversation
	 * @param listener
	 */
	public BmobIMConversation getOrCreateConversation(BmobIMConversation conversation, DBQueryCallback listener){
		// Looks up by conversationId. An existing row wins, and the passed object is then
		// discarded.
		BmobIMConversation c = getConversation(conversation.getConversationId());
		if(c==null){
			long id = insertOrReplaceConversation(conversation);
			conversation.setId(id);
		}else{
			conversation = c;
		}
		if(listener!=null){
			listener.done(conversation);
		}
		return conversation;
	}

	/**查询某个会话的最新一条数据
	 * @param conversationId
	 */
	public BmobIMMessage getLastMessage(String conversationId){
		// Messages come back from the conversation object, and the first one in that list is
		// returned; null when the conversation is not stored.
		BmobIMConversation c = getConversation(conversationId);
		List<BmobIMMessage> list = c == null ? null : c.getMessages();
		if(list!=null && list.size()>0){
			return list.get(0);
		}
		return null;
	}

	/**根据会话Id获取会话
	 * @param conversationId
	 */
	public BmobIMConversation getConversation(String conversationId){
		// unique() returns null when there is no match.
		return readSession().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationId.eq(conversationId)).build().unique();
	}

	/**获取所有的会话
	 */
	public List<BmobIMConversation> getAllConversation(){
		return readSession().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.UpdateTime).list();
	}

	/**
	 * 删除某个会话
	 * @param c
	 */
	public void deleteConversation(BmobIMConversation c){
		writeSession().getConversationDao().delete(c);
		//同时删除与该会话相关的所有消息记录
		clearMessage(c.getConversationId());
	}

	/**
	 * 删除某个会话
	 * @param cid
	 */
	public void deleteConversation(String cid){
		clearMessage(cid);
		// Messages are removed before the conversation row. The bulk delete does not detach
		// entities already held by a session.
		writeSession().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationId.eq(cid)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	/**
	 * 清空所有会话
	 */
	public void clearAllConversion(){
		writeSession().getConversationDao().deleteAll();
	}

	/**根据会话的id和消息的创建时间获取到该条消息
	 * @param cId
	 * @param createTime
	 */
	public BmobIMMessage getMessage(String cId, long createTime){
		// A message is identified by its conversationId and createTime together.
		return readSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(cId),MessageDao.Properties.CreateTime.eq(createTime)).build().unique();
	}

	/**批量插入消息,该方法不更新会话表
	 * @param messages
	 */
	public void insertBatchMessages(List<BmobIMMessage> messages){
		writeSession().getMessageDao().insertOrReplaceInTx(messages);
	}

	/**插入一条消息
	 * @param message
	 */
	public long insertOrUpdateMessage(BmobIMMessage message){
		return writeSession().getMessageDao().insertOrReplace(message);
	}

	/**删除发送给指定用户的消息
	 * @param toUid
	 */
	public void deletePrivateMessage(String toUid){	
		writeSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ToId.eq(toUid)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	/**删除一条消息
	 * @param message
	 */
	public void deleteMessage(BmobIMMessage message){
		writeSession().getMessageDao().delete(message);
	}

	public void deleteBatchMessages(List<BmobIMMessage> messages){
		writeSession().getMessageDao().deleteInTx(messages);
	}

	/**判断是否包含某条消息，根据会话Id和发送时间作为唯一判断依据
	 * @param msg
	 * @return boolean
	 */
	public boolean containMessage(BmobIMMessage msg){
		long count = readSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(msg.getConversationId()),MessageDao.Properties.CreateTime.eq(msg.getCreateTime())).count();
		return count > 0;
	}

	/**根据会话Id删除该会话下的所有消息
	 * @param conversationId
	 */
	public void clearMessage(String conversationId){
		writeSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	/**清空所有消息
	 */
	public void clearAllMessage(){
		writeSession().getMessageDao().deleteAll();
	}

	/**加载初始的消息
	 * @param conversationId
	 * @param limit
	 * @param queryListener
	 */
	public void loadMessages(String conversationId, int limit, DBQueryListener queryListener){
		// Marks the conversation's unread messages as read before loading the first page.
		updateReceiveStatus(conversationId);
		loadMoreMessages(conversationId,0,limit,queryListener);
	}

	/**分页获取会话下面的消息记录
	 * @param conversationId
	 * @param endTime  当前记录列表的第一条记录对应的时间，如无则填0，默认获取当前会话最近的一页记录
	 * @param limit 每页的记录数
	 * @param queryListener
	 */
	public void loadMoreMessages(String conversationId, long endTime, int limit, DBQueryListener queryListener){
		QueryBuilder<BmobIMMessage> qb = readSession().getMessageDao().queryBuilder();
		// endTime 0 loads the newest page. A positive value loads only messages strictly older
		// than it.
		if(endTime > 0){
			qb.where(MessageDao.Properties.ConversationId.eq(conversationId),MessageDao.Properties.CreateTime.lt(endTime));
		}else{
			qb.where(MessageDao.Properties.ConversationId.eq(conversationId));
		}
		// Takes the newest rows first, then reverses them. With limit 20 this gives the 20 latest
		// messages, oldest first.
		List<BmobIMMessage> list = qb.limit(limit).orderDesc(MessageDao.Properties.CreateTime).list();
		//反序
		Collections.reverse(list);
		queryListener.done(list, null);
	}

	/**更新某个会话下的未读消息标记
	 * @param targetId
	 */
	public void updateReceiveStatus(String targetId){
		// Only UNREAD rows are loaded. Their status is set to READED and they are written back in
		// one insertOrReplace transaction, leaving the conversation table untouched.
		List<BmobIMMessage> unreadList = readSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(targetId), MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.UNREAD.getStatus())).list();
		if(unreadList!=null && unreadList.size()>0){
			int size = unreadList.size();
			BmobIMMessage msg = null;
			List<BmobIMMessage> ms = new ArrayList<>();
			for ( int i = 0 ; i < size ; i++){
				msg = unreadList.get(i);
				if(msg.getReceiveStatus()!=BmobIMReceiveStatus.READED.getStatus()){
					msg.setReceiveStatus(BmobIMReceiveStatus.READED.getStatus());
					ms.add(msg);
				}
			}
			// An empty list still reaches insertBatchMessages.
			insertBatchMessages(ms);
		}
	}

	/**获取某个会话的所有消息数量
	 * @param targetId
	 */
	public long getMessageCount(String targetId){
		return readSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(targetId)).count();
	}

	/**获取某个会话的未读消息总数
	 * @param targetId
	 */
	public long getUnReadCount(String targetId){
		return readSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(targetId), MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.UNREAD.getStatus())).count();
	}

	/**获取所有的未读消息总数
	 */
	public long getAllUnReadCount(){
		return readSession().getMessageDao().queryBuilder().where(MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.UNREAD.getStatus())).count();
	}

	/**
	 * DB查询回调接口
	 */
	public interface DBQueryCallback{
		void done(BmobIMConversation c);
	}

	/**
	 * DB查询回调接口
	 */
	public interface DBQueryListener{
		void done(List<BmobIMMessage> msgs, BmobException e);
	}
}
