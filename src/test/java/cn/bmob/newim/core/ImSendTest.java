/*
 * Tests sending IM messages end to end against the server started by ImServerTestBase. Each test
 * connects a uid and opens a conversation with a peer, then sends through the send helper. It then
 * checks three things: the listener's code, the sendStatus stored in the user's message database,
 * and what keptFor reports the server holds for the peer. Failed sends are expected to be stored
 * with a failed status and to succeed when passed back with resend set; the failures covered are
 * server refusal, a closed socket and a failed upload.
 */
package cn.bmob.newim.core;

import static cn.bmob.newim.bean.BmobIMSendStatus.*;
import static cn.bmob.newim.core.config.ResponseCode.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.*;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.MessageReplyHandler;
import cn.bmob.newim.core.protocol.SimplePacket;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;

@RunWith(RobolectricTestRunner.class)
public class ImSendTest extends ImServerTestBase {

    /**
     * Records the status the message had when onStart ran, and the final result: 0 on success,
     * otherwise the exception's error code.
     */
    static class Sent extends MessageSendListener {
        int startStatus = -1;
        /**
         * Stays null until done runs. It is volatile so that a write from whichever thread calls
         * done is seen by the await poll.
         */
        volatile Integer code;

        @Override
        public void onStart(BmobIMMessage msg) {
            startStatus = msg.getSendStatus();
        }

        @Override
        public void done(BmobIMMessage msg, BmobException e) {
            code = e == null ? 0 : e.getErrorCode();
        }
    }

    /**
     * Starts a send or resend and polls until done has reported. A send that never reports fails
     * the test through await instead of hanging it.
     */
    Sent send(BmobIMConversation c, BmobIMMessage msg, boolean resend) {
        final Sent sent = new Sent();
        if (resend) c.resendMessage(msg, sent);
        else c.sendMessage(msg, sent);
        await(() -> sent.code != null);
        return sent;
    }

    /**
     * Builds a private conversation with uid, using the uppercased uid as display name and an
     * empty avatar, bound to the shared client. isTransient selects a conversation that is not
     * stored.
     */
    BmobIMConversation conversation(String uid, boolean isTransient) {
        return BmobIMConversation.obtain(client,
                BmobIM.getInstance().startPrivateConversation(new BmobIMUserInfo(uid, uid.toUpperCase(), ""), isTransient, null));
    }

    /**
     * Looks the message up in the current user's database by conversation id and createTime. A
     * null result means nothing was stored, which the transient case relies on.
     */
    BmobIMMessage stored(BmobIMMessage msg) {
        return BmobIMDBManager.getInstance(client.getCurrentUid()).getMessage(msg.getConversationId(), msg.getCreateTime());
    }

    static BmobIMTextMessage text(String content) {
        BmobIMTextMessage msg = new BmobIMTextMessage();
        msg.setContent(content);
        return msg;
    }

    /** What the server keeps for a user who is not connected. */
    static String keptFor(String uid) throws Exception {
        // Asks the server for uid's offline messages from version 0. The "\\A" delimiter makes
        // next() return the whole body as one string.
        try (InputStream in = new URL("http://im.chat.example/getOfflineMsg?id=" + uid + "&appKey=" + APP_KEY + "&version=0").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void aReplyCodeTheLibraryDoesNotKnowIsAnError() {
        final List<BmobException> results = new ArrayList<>();
        Command reply = new Command((short) 1, CommandType.MESSAGE_REPLY, new MessageListener() {
            @Override
            public void done(BmobException e) {
                results.add(e);
            }
        });
        reply.setPacket(new SimplePacket((short) 1, CommandType.MESSAGE_REPLY, new byte[]{0x75, 0x2f}));
        // The handler gets no connection argument. An unknown reply code is expected to reach the
        // listener as an error with code 29999, not as a null success.
        new MessageReplyHandler().handle(app, null, reply);
        assertEquals(29999, results.get(0).getErrorCode());
    }

    @Test
    public void sendStoresTheResultAndFailedSendsAreResent() throws Exception {
        // A signed-in user keeps the same uid across the disconnect below, so the reconnect
        // reopens the same database.
        BmobUser.setCurrentUser(new BmobUser()); // signed in: the uid survives a disconnect
        String me = BmobUser.getCurrentUser(app).getObjectId();
        assertEquals(me, connect(me));
        BmobIMConversation c = conversation("bob", false);

        BmobIMTextMessage hello = text("hello");
        Sent sent = send(c, hello, false);
        assertEquals(SENDING.getStatus(), sent.startStatus);
        assertEquals(0, (int) sent.code);
        // A successful send marks the stored row SENDED. It also stamps the message's createTime
        // as the conversation's updateTime and as the "version" preference.
        assertEquals(SENDED.getStatus(), stored(hello).getSendStatus());
        assertEquals(hello.getCreateTime(), BmobIMDBManager.getInstance(me).getConversation("bob").getUpdateTime());
        assertEquals(hello.getCreateTime(), app.getSharedPreferences(me, 0).getLong("version", 0));

        // blocking sends of a location and a custom message
        BmobIMLocationMessage place = new BmobIMLocationMessage("Wuhan", 30.5, 114.3);
        // The blocking sendMessage overload returns the message object it was given.
        assertSame(place, c.sendMessage(place));
        BmobIMExtraMessage invite = new BmobIMExtraMessage();
        invite.setMsgType("invite");
        invite.setContent("run with me");
        invite.setExtraMap(Collections.<String, Object>singletonMap("km", 5));
        assertSame(invite, c.sendMessage(invite));
        assertEquals(SENDED.getStatus(), stored(invite).getSendStatus());
        // The extra map is stored as JSON, so km=5 appears as "km":5.
        assertTrue(stored(invite).getExtra().contains("\"km\":5"));
        String kept = keptFor("bob");
        assertTrue(kept, kept.contains("\"content\":\"Wuhan\"") && kept.contains("run with me") && kept.contains("km"));

        // refused by the server: a custom message without content
        BmobIMExtraMessage empty = new BmobIMExtraMessage();
        empty.setMsgType("invite");
        // Without content the server refuses the message with ERROR_SEND_MESSAGE_PARAMS, yet the
        // message is still stored, marked SENDFAILED.
        assertEquals(ERROR_SEND_MESSAGE_PARAMS.getCode(), (int) send(c, empty, false).code);
        assertEquals(SENDFAILED.getStatus(), stored(empty).getSendStatus());

        // a transient conversation sends without storing
        BmobIMTextMessage passing = text("just passing");
        // A transient conversation sends normally but writes neither the message nor the
        // conversation.
        assertEquals(0, (int) send(conversation("carol", true), passing, false).code);
        assertNull(stored(passing));
        assertNull(BmobIMDBManager.getInstance(me).getConversation("carol"));

        // without a connection the send fails and is stored; resent once connected
        BmobIM.getInstance().disConnect();
        await(() -> client.socket == null);
        BmobIMTextMessage later = text("later");
        // Sending on a closed socket fails with ERROR_SDK_SOCKET_CLOSE and leaves a SENDFAILED row
        // ready to resend.
        assertEquals(ERROR_SDK_SOCKET_CLOSE.getCode(), (int) send(c, later, false).code);
        assertEquals(SENDFAILED.getStatus(), stored(later).getSendStatus());
        assertEquals(me, connect(me));
        // The resend succeeds after reconnecting, and the row found by the unchanged createTime
        // becomes SENDED.
        assertEquals(0, (int) send(c, later, true).code);
        assertEquals(SENDED.getStatus(), stored(later).getSendStatus());
    }

    @Test
    public void aTextOverThirtyTwoKilobytesIsSentAndLaterSendsGoOn() throws Exception {
        assertEquals("alice", connect("alice"));
        BmobIMConversation c = conversation("bob", false);
        StringBuilder longText = new StringBuilder();
        // Appends "0 1 2 ..." until the text reaches 40000 chars, which is above 32768.
        for (int i = 0; longText.length() < 40000; i++) longText.append(i).append(' ');
        assertEquals(0, (int) send(c, text(longText.toString()), false).code);
        assertTrue(keptFor("bob").contains(longText));
        assertEquals(0, (int) send(c, text("after"), false).code);
    }

    @Test
    public void fileMessagesUploadTheirFileBeforeSending() throws Exception {
        assertEquals("alice", connect("alice"));
        BmobIMConversation c = conversation("bob", false);
        File dir = app.getCacheDir();
        // One message of each file kind, each backed by a small file whose bytes are its own name.
        BmobIMFileMessage[] messages = {new BmobIMImageMessage(file(dir, "a.png")),
                new BmobIMAudioMessage(file(dir, "b.amr")), new BmobIMVideoMessage(file(dir, "c.mp4"))};
        for (BmobIMFileMessage msg : messages) {
            assertEquals(0, (int) send(c, msg, false).code);
            // The greedy ".*&" removes everything up to the last &. That leaves the url from a
            // "local&url" content; content with no & passes through unchanged.
            String url = stored(msg).getContent().replaceFirst(".*&", ""); // image and voice keep "local&url"
            assertTrue(url, url.startsWith("file:") && new File(new URL(url).toURI()).isFile());
            assertEquals(SENDED.getStatus(), stored(msg).getSendStatus());
            assertTrue(keptFor("bob").contains(url));
        }

        // an upload that fails is stored UPLOADAILED and uploaded again on resend
        System.setProperty("bmob.files", file(dir, "not-a-dir") + "/store");
        BmobIMImageMessage picture = new BmobIMImageMessage(file(dir, "d.png"));
        try {
            assertEquals(500, (int) send(c, picture, false).code);
        } finally {
            // Cleared in finally so a failed assertion cannot leave uploads broken for later
            // tests.
            System.clearProperty("bmob.files");
        }
        BmobIMMessage failed = stored(picture);
        assertEquals(UPLOADAILED.getStatus(), failed.getSendStatus());
        // The resend runs after the property is cleared, so it uploads again and stores a file:
        // url as content.
        assertEquals(0, (int) send(c, picture, true).code);
        assertEquals(SENDED.getStatus(), stored(picture).getSendStatus());
        assertTrue(stored(picture).getContent().contains("file:"));
    }

    /**
     * Writes name's UTF-8 bytes to dir/name, replacing any earlier file, and returns its path.
     */
    static String file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), name.getBytes("UTF-8"));
        return f.getPath();
    }
}
