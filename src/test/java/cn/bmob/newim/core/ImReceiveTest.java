/*
 * Checks how pushed messages reach the app. A second user, driven over a raw socket in the
 * library's packet framing, sends to alice through the test server. A live push is stored once and
 * handed to every MessageListHandler on the main looper. A duplicate push is dropped, a push split
 * across reads is put back together, and a transient message is delivered but not stored. Messages
 * sent while alice is offline arrive on the next connect as one OfflineMessageEvent grouped by
 * sender, and a later reconnect does not deliver them again.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.*;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.DataCallback;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.EncodablePacket;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.MessageListHandler;

@RunWith(RobolectricTestRunner.class)
public class ImReceiveTest extends ImServerTestBase {

    /** Another user's client, driven over a plain socket in the library's framing. */
    class PlainClient {
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;

        PlainClient(String uid) throws Exception {
            socket = new Socket("im.chat.example", server.getTcpPort());
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            // Auth is packet type 7 with the app key and the user's objectId; 20000 is the reply
            // code every request here expects.
            assertEquals(20000, request(7, new JSONObject().put("appkey", APP_KEY).put("objectId", uid)));
        }

        void send(String toId, String content, String extra) throws Exception {
            // Send is type 11, with type text and subType 1, the same as the pushes built below.
            assertEquals(20000, request(11, new JSONObject().put("toId", toId).put("type", "text").put("subType", 1)
                    .put("content", content).put("extra", extra)));
        }

        /** Writes one packet and returns the code of its reply. */
        int request(int type, JSONObject body) throws Exception {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The 4-byte length counts the body plus the 10 header bytes after it: a 2-byte short,
            // the 4-byte type and a 4-byte int. A 30-byte body gives 40.
            out.writeInt(bytes.length + 10);
            out.writeShort(1);
            out.writeInt(type);
            out.writeInt(1);
            out.write(bytes);
            out.flush();
            // The reply header has the same layout, with the type one higher than the request's (7
            // is answered by 8), then a 2-byte unsigned code.
            in.readInt();
            in.readShort();
            assertEquals(type + 1, in.readInt());
            in.readInt();
            return in.readUnsignedShort();
        }
    }

    final List<String> deliveries = new ArrayList<>();

    void addListHandler(final String name) {
        BmobIM.getInstance().addMessageListHandler(new MessageListHandler() {
            @Override
            public void onMessageReceive(List<MessageEvent> list) {
                // Handlers must run on the main looper; name and list size record each delivery in
                // order.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                deliveries.add(name + ":" + list.size());
            }
        });
    }

    /** A push from bob in the server's framing. */
    static byte[] push(long version, String content) throws Exception {
        JSONObject m = new JSONObject().put("version", version).put("fromId", "bob").put("type", "text")
                .put("subType", 1).put("content", content).put("extra", "");
        // Built with the library's EncodablePacket as a RECEIVE_MESSAGE push, so it can be fed
        // straight into the client's data callback.
        return new EncodablePacket((short) 0, CommandType.RECEIVE_MESSAGE, m.toString().getBytes("UTF-8")).encode().getAllByteArray();
    }

    /** Waits until the event tasks handed to BmobIM so far have run. */
    void drain() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        BmobIM.getInstance().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pushedMessageIsStoredOnceAndHandedToTheHandlers() throws Exception {
        assertEquals("alice", connect("alice"));
        addListHandler("list1");
        addListHandler("list2");
        PlainClient bob = new PlainClient("bob");
        bob.send("alice", "hi alice", "");
        await(() -> deliveries.size() == 2);
        // Both handlers get a list with one event, in the order they were added.
        assertEquals(Arrays.asList("list1:1", "list2:1"), deliveries);
        BmobIMMessage msg = ((MessageEvent) events.get(0)).getMessage();
        assertEquals("bob", msg.getFromId());
        assertEquals("hi alice", msg.getContent());
        BmobIMDBManager db = BmobIMDBManager.getInstance("alice");
        assertEquals(1, db.getMessageCount("bob"));

        // the same message pushed again is neither stored nor handed on; a new one that follows it,
        // its length field split across three reads, is
        byte[] repeat = push(msg.getCreateTime(), "hi alice"), next = push(msg.getCreateTime() + 1, "split");
        // The first read holds the whole repeat plus the first byte of next, the second bytes 1
        // and 2, the third the rest. The repeat reuses the stored message's create time as its
        // version, so it is the same message.
        byte[] first = Arrays.copyOf(repeat, repeat.length + 1);
        first[repeat.length] = next[0];
        DataCallback reader = client.socket.getDataCallback();
        reader.onDataAvailable(client.socket, new ByteBufferList(first));
        reader.onDataAvailable(client.socket, new ByteBufferList(Arrays.copyOfRange(next, 1, 3)));
        reader.onDataAvailable(client.socket, new ByteBufferList(Arrays.copyOfRange(next, 3, next.length)));
        // The pushes are handled as tasks handed to BmobIM, so drain is needed before counting.
        drain();
        // Only the split message adds an event and a stored row: 2 events, 2 rows from bob.
        assertEquals(2, events.size());
        assertEquals("split", ((MessageEvent) events.get(1)).getMessage().getContent());
        assertEquals(2, db.getMessageCount("bob"));

        // a transient message is handed on but not stored
        bob.send("alice", "typing", "{\"isTransient\":true}");
        await(() -> events.size() == 3);
        assertEquals(2, db.getMessageCount("bob"));
        bob.socket.close();
    }

    @Test
    public void anEventWithoutADefaultHandlerReachesTheUncaughtExceptionHandler() {
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The handler error happens on another thread, so the default uncaught-exception handler
        // catches it; it is restored in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            BmobIM.registerDefaultMessageHandler(null);
            // With the default handler set to null, handling any event fails.
            BmobIM.handerMessage(new MessageEvent(null, null, null));
            await(() -> !errors.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertTrue(errors.get(0).getMessage().startsWith("defaultMessageHandler is null"));
    }

    @Test
    public void messagesSentWhileOfflineArriveOnceOnTheNextConnect() throws Exception {
        // Both senders send before alice connects, so all three messages wait on the server.
        PlainClient bob = new PlainClient("bob"), carol = new PlainClient("carol");
        bob.send("alice", "one", "");
        bob.send("alice", "two", "");
        carol.send("alice", "three", "");
        assertEquals("alice", connect("alice"));
        drain();
        // One offline event holds all three, grouped by sender: bob 2, carol 1; bob's two are also
        // stored.
        assertEquals(1, events.size());
        OfflineMessageEvent offline = (OfflineMessageEvent) events.get(0);
        assertEquals(3, offline.getTotalNumber());
        assertEquals(2, offline.getEventMap().get("bob").size());
        assertEquals("three", offline.getEventMap().get("carol").get(0).getMessage().getContent());
        assertEquals(2, BmobIMDBManager.getInstance("alice").getMessageCount("bob"));

        BmobIM.getInstance().disConnect();
        await(() -> client.socket == null);
        assertEquals("alice", connect("alice"));
        drain();
        // After disConnect and a second connect no new event arrives, so messages already fetched
        // are not delivered again.
        assertEquals(1, events.size());
        bob.socket.close();
        carol.socket.close();
    }
}
