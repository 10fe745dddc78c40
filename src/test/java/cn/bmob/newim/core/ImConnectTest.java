/*
 * Connects to the test server from ImServerTestBase; connect returns the uid on success or the
 * error code the listener got. The first test follows a successful connect through status changes,
 * handshake and offline fetch, then switches user. The second reaches three failure paths: an
 * empty uid, an auth refused by a server for another app, and a server that is down.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.koushikdutta.async.AsyncNetworkSocket;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.v3.exception.BmobException;
import imserver.ImServer;

import static cn.bmob.newim.core.config.ResponseCode.*;

@RunWith(RobolectricTestRunner.class)
public class ImConnectTest extends ImServerTestBase {

    @Test
    public void connectAuthenticatesHandshakesAndFetchesOfflineMessages() {
        final List<ConnectionStatus> statuses = new ArrayList<>();
        BmobIM.getInstance().setOnConnectStatusChangeListener(new ConnectStatusChangeListener() {
            @Override
            public void done(ConnectionStatus status, BmobException e) {
                statuses.add(status);
            }
        });
        assertEquals("alice", connect("alice"));
        // Exactly two status changes, in this order.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), statuses);
        assertEquals("alice", BmobIM.getInstance().getCurrentUid());
        assertTrue(client.socket.isOpen());
        await(() -> handshakeReplies() > 0);
        // the offline query answered "none" and stored its version
        assertTrue(app.getSharedPreferences("alice", 0).contains("version"));

        // another user: the first user's socket is closed, and the first user's cached data is gone
        BmobIM.getInstance().startPrivateConversation(new BmobIMUserInfo("carol", "Carol", ""), null);
        AsyncNetworkSocket first = client.socket;
        // Connecting as bob while alice is connected closes alice's socket and drops carol from
        // both client caches.
        assertEquals("bob", connect("bob"));
        assertFalse(first.isOpen());
        assertTrue(client.socket.isOpen());
        assertFalse(client.conversations.containsKey("carol") || client.userInfos.containsKey("carol"));
    }

    @Test
    public void connectErrorsReachTheListener() throws Exception {
        assertEquals(ERROR_SDK_PARAMS_NULL.getCode(), connect(""));
        // a server that does not know the app refuses the auth
        server.stop();
        server = new ImServer("another-app").start();
        assertEquals(ERROR_AUTH_PARAMS.getCode(), connect("alice"));
        // After a refused auth the status is back at DISCONNECT.
        assertEquals(ConnectionStatus.DISCONNECT, client.getCurrentConnectStatus());
        // a server that is down
        server.stop();
        assertEquals(ERROR_SDK_CONNECT_ERROR.getCode(), connect("alice"));
        // A failed connect leaves no current uid.
        assertNull(BmobIM.getInstance().getCurrentUid());
    }
}
