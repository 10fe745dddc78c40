/*
 * Robolectric tests of the IM library's local data: conversations, unread counts, user info,
 * message history and typed messages rebuilt from stored rows. init resets the library's static
 * singletons and reinitialises it, signIn sets a new current user whose object id becomes uid, and
 * receive stores incoming messages under that uid through the client. The conversation and query
 * helpers read the data back through the public API, and results gathers callback outcomes in call
 * order.
 */
package cn.bmob.newim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.bmob.newim.bean.BmobIMAudioMessage;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMImageMessage;
import cn.bmob.newim.bean.BmobIMLocationMessage;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.bean.BmobIMVideoMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.DataStore;
import cn.bmob.v3.exception.BmobException;

/** The local jobs: conversations, user info, message history, typed messages, and calls without a uid. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    private BmobIM im;
    private BmobIMClient client;
    private String uid;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void init() throws Exception {
        // the library's singletons outlive a Robolectric test: start each test from a fresh process state
        BmobIM.instance = null;
        // The client's private static instance is cleared by reflection so getInstance below
        // builds a new one.
        Field f = BmobIMClient.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Clearing the map of database managers keeps a manager opened for an earlier test's uid
        // from being reused.
        f = BmobIMDBManager.class.getDeclaredField("instances");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        DataStore.reset();
        BmobIM.init(RuntimeEnvironment.getApplication());
        im = BmobIM.getInstance();
        client = BmobIMClient.getInstance();
    }

    private void signIn() {
        BmobUser user = new BmobUser();
        BmobUser.setCurrentUser(user);
        // uid is the new user's object id; receive and the database lookups below use it.
        uid = user.getObjectId();
    }

    /** Stores a message from the server the way an offline one is stored. */
    private BmobIMMessage receive(String from, String type, String content, String extra, long version) throws Exception {
        JSONObject json = new JSONObject().put("fromId", from).put("type", type).put("content", content)
                .put("extra", extra).put("version", version);
        return client.getOrCreateMessageEvent(uid, new BmobIMMessage(json)).getMessage();
    }

    private BmobIMConversation conversation(String id) {
        for (BmobIMConversation c : im.loadAllConversation()) {
            // The match is wrapped with obtain so it is bound to the client; no stored
            // conversation with that id gives null.
            if (c.getConversationId().equals(id)) return BmobIMConversation.obtain(client, c);
        }
        return null;
    }

    private static List<BmobIMMessage> query(BmobIMConversation c, BmobIMMessage before, int limit) {
        final List<BmobIMMessage> out = new ArrayList<>();
        // The callback fills out, and the tests read out right after queryMessages returns, so
        // they rely on done having run by then.
        c.queryMessages(before, limit, new MessagesQueryListener() {
            @Override
            public void done(List<BmobIMMessage> list, BmobException e) {
                assertNull(e);
                out.addAll(list);
            }
        });
        return out;
    }

    private static List<String> contents(List<BmobIMMessage> list) {
        List<String> out = new ArrayList<>();
        for (BmobIMMessage m : list) out.add(m.getContent());
        return out;
    }

    @Test
    public void conversationsAreStoredListedCountedAndDeleted() throws Exception {
        signIn();
        ConversationListener listener = new ConversationListener() {
            @Override
            public void done(BmobIMConversation c, BmobException e) {
                // An error is recorded as its code and a success as the conversation id, so one
                // list shows both kinds in order.
                results.add(e == null ? c.getConversationId() : e.getErrorCode());
            }
        };
        // An empty user id, and next an empty name, each give null and report
        // ERROR_SDK_PARAMS_NULL to the listener.
        assertNull(im.startPrivateConversation(new BmobIMUserInfo("", "Nobody", ""), listener));
        assertNull(im.startPrivateConversation(new BmobIMUserInfo("x", "", ""), listener));
        BmobIMConversation a = im.startPrivateConversation(new BmobIMUserInfo("a", "Ann", ""), listener);
        im.startPrivateConversation(new BmobIMUserInfo("b", "Bob", ""), listener);
        // Started with true, t still reaches the listener with its id, yet it is not among the two
        // stored conversations listed below.
        im.startPrivateConversation(new BmobIMUserInfo("t", "Tom", ""), true, listener);
        int code = ResponseCode.ERROR_SDK_PARAMS_NULL.getCode();
        assertEquals(Arrays.<Object>asList(code, code, "a", "b", "t"), results);
        // Starting again for a user already stored returns the conversation with the same id; the
        // listener may be null.
        assertEquals(a.getId(), im.startPrivateConversation(new BmobIMUserInfo("a", "Ann", ""), null).getId());

        // Raising a's update time by 1000 and saving it puts a ahead of b in the loaded list.
        a.setUpdateTime(a.getUpdateTime() + 1000);
        im.updateConversation(a);
        List<BmobIMConversation> all = im.loadAllConversation();
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(all.get(0).getConversationId(), all.get(1).getConversationId()));
        assertEquals(2, all.size());

        // Two messages from a and one from b give unread counts of 2 for a and 3 in all; deleting
        // each conversation drops its count to 0.
        receive("a", "text", "hi", null, 1000);
        receive("a", "text", "ho", null, 2000);
        receive("b", "text", "yo", null, 3000);
        assertEquals(2, im.getUnReadCount("a"));
        assertEquals(3, im.getAllUnReadCount());
        im.deleteConversation("a");
        assertEquals(0, im.getUnReadCount("a"));
        im.deleteConversation(im.loadAllConversation().get(0));
        assertEquals(0, im.getAllUnReadCount());
        im.startPrivateConversation(new BmobIMUserInfo("c", "Cat", ""), null);
        receive("c", "text", "hey", null, 4000);
        im.clearAllConversation();
        assertTrue(im.loadAllConversation().isEmpty());
        assertEquals(0, im.getAllUnReadCount());
        // a cleared manager opens its database again; a conversation not stored has no last message
        BmobIMDBManager.getInstance(uid).clear();
        assertNull(BmobIMDBManager.getInstance(uid).getLastMessage("a"));
    }

    @Test
    public void userInfoIsReadAndUpdated() throws Exception {
        signIn();
        // The message from u arrives before the conversation is started, and getUserInfo then has
        // a row for u with an id.
        receive("u", "text", "hi", null, 1000);
        im.startPrivateConversation(new BmobIMUserInfo("u", "Ann", "a.png"), null);
        Long id = im.getUserInfo("u").getId();
        // updateUserInfo keeps the row id and replaces name and avatar, as the list compared next
        // shows.
        im.updateUserInfo(new BmobIMUserInfo("u", "Anna", "b.png"));
        BmobIMUserInfo u = im.getUserInfo("u");
        assertEquals(Arrays.<Object>asList(id, "u", "Anna", "b.png"), Arrays.<Object>asList(u.getId(), u.getUserId(), u.getName(), u.getAvatar()));
        // The batch update changes u's name and also stores v.
        im.updateBatchUserInfo(Arrays.asList(new BmobIMUserInfo("u", "Annie", ""), new BmobIMUserInfo("v", "Vic", "v.png")));
        assertEquals("Annie", im.getUserInfo("u").getName());
        assertEquals("v.png", im.getUserInfo("v").getAvatar());
        // the message received before keeps its sender through each update
        assertEquals("Annie", query(conversation("u"), null, 1).get(0).getBmobIMUserInfo().getName());
        assertNull(im.getUserInfo("w"));
    }

    @Test
    public void messageHistoryIsPagedDeletedAndMarkedRead() throws Exception {
        signIn();
        // Five messages m1 to m5 from p with versions 1000 to 5000, all unread.
        for (long t = 1; t <= 5; t++) receive("p", "text", "m" + t, null, t * 1000);
        BmobIMConversation c = conversation("p");
        assertEquals(5, im.getUnReadCount("p"));
        // With no anchor message the query returns the newest three, oldest first (m3, m4, m5),
        // and marks the conversation read, so its unread count falls from 5 to 0.
        List<BmobIMMessage> newest = query(c, null, 3);
        assertEquals(Arrays.asList("m3", "m4", "m5"), contents(newest));
        assertEquals(0, im.getUnReadCount("p"));
        // Anchored on m3, the oldest of that page, the next page holds the two older messages,
        // fewer than the limit of 3.
        List<BmobIMMessage> older = query(c, newest.get(0), 3);
        assertEquals(Arrays.asList("m1", "m2"), contents(older));

        c.deleteMessage(newest.get(0));
        c.deleteBatchMessage(older);
        assertEquals(Arrays.asList("m4", "m5"), contents(query(c, null, 10)));

        receive("p", "text", "m6", null, 6000);
        assertEquals(1, im.getUnReadCount("p"));
        c.updateLocalCache();
        assertEquals(0, im.getUnReadCount("p"));
        // updateReceiveStatus on the just-received m7 leaves the unread count at 0 rather than 1.
        c.updateReceiveStatus(receive("p", "text", "m7", null, 7000));
        assertEquals(0, im.getUnReadCount("p"));

        // clearMessage with true reports a null error and empties the history but keeps
        // conversation p; with false, below, p is removed as well.
        c.clearMessage(true, new MessageListener() {
            @Override
            public void done(BmobException e) {
                results.add(e);
            }
        });
        assertEquals(Arrays.asList((Object) null), results);
        assertTrue(query(c, null, 10).isEmpty());
        assertEquals("p", im.loadAllConversation().get(0).getConversationId());
        c.clearMessage(false);
        assertTrue(im.loadAllConversation().isEmpty());
    }

    @Test
    public void typedMessagesAreBuiltFromStoredRows() throws Exception {
        signIn();
        // The four rows differ by type, and the voice, video and location ones carry their details
        // under metaData in extra; the query returns them in receive order.
        receive("f", "image", "http://files/p.png", null, 1000);
        receive("f", "voice", "http://files/v.amr", "{\"metaData\":{\"duration\":3.5}}", 2000);
        receive("f", "video", "http://files/m.mp4", "{\"metaData\":{\"duration\":12.4}}", 3000);
        receive("f", "location", "Wuhan", "{\"metaData\":{\"lat\":30.5,\"lng\":114.3}}", 4000);
        List<BmobIMMessage> rows = query(conversation("f"), null, 10);

        assertEquals("http://files/p.png", BmobIMImageMessage.buildFromDB(false, rows.get(0)).getRemoteUrl());
        BmobIMAudioMessage audio = BmobIMAudioMessage.buildFromDB(false, rows.get(1));
        // Durations come back whole: 3.5 becomes 4.0 here and 12.4 becomes 12.0 below;
        // conversation and sender both take the fromId f.
        assertEquals(Arrays.<Object>asList(4.0, "http://files/v.amr", "f", "f"), Arrays.<Object>asList(audio.getDuration(),
                audio.getRemoteUrl(), audio.getBmobIMConversation().getConversationId(), audio.getBmobIMUserInfo().getUserId()));
        assertEquals(12.0, BmobIMVideoMessage.buildFromDB(false, rows.get(2)).getDuration(), 0);
        // Location is built from the row alone: address from the content, latitude and longitude
        // from metaData.
        BmobIMLocationMessage location = BmobIMLocationMessage.buildFromDB(rows.get(3));
        assertEquals(Arrays.<Object>asList("Wuhan", 30.5, 114.3),
                Arrays.<Object>asList(location.getAddress(), location.getLatitude(), location.getLongitude()));

        // a sent file message is stored as "local path&remote URL", or as the URL alone
        BmobIMMessage sent = rows.get(0);
        sent.setContent("/sdcard/p.png&http://files/p.png");
        assertEquals("file:///" + "/sdcard/p.png", BmobIMImageMessage.buildFromDB(true, sent).getLocalPath());
        sent.setContent("https://files/q.png");
        assertEquals("https://files/q.png", BmobIMImageMessage.buildFromDB(true, sent).getRemoteUrl());
    }

    @Test
    public void localDataCallsWithoutUidThrow() {
        final BmobIMConversation c = new BmobIMConversation(1, "a", "Ann", "", false);
        // Each of these eight calls needs a uid, and with no user signed in must throw a
        // RuntimeException with the connect message.
        for (Runnable call : Arrays.<Runnable>asList(im::loadAllConversation, () -> im.deleteConversation("a"),
                im::clearAllConversation, () -> im.updateConversation(c),
                () -> im.getUnReadCount("a"), im::getAllUnReadCount, () -> im.getUserInfo("a"),
                () -> im.updateBatchUserInfo(new ArrayList<BmobIMUserInfo>()))) {
            try {
                call.run();
                // fail throws an AssertionError, which is not a RuntimeException, so a call that
                // returns normally is not swallowed by the catch below.
                fail();
            } catch (RuntimeException e) {
                assertEquals("please call BmobIM.connect(uid,ConnectListener) method first", e.getMessage());
            }
        }
    }
}
