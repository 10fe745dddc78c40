/*
 * Shared setup for IM network tests. Before each test it clears the library's static singletons
 * and starts ImServer. It then binds BmobImService under Robolectric, runs BmobIM.init, and
 * installs a default handler that records incoming events in order. After each test it closes the
 * socket, stops the server and clears the singletons again. The main looper stays paused, so
 * library callbacks only run when a test calls await, which idles the looper while polling a
 * condition.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.koushikdutta.async.AsyncServer;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.service.BmobImService;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.event.IMEvent;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.v3.DataStore;
import cn.bmob.v3.exception.BmobException;
import imserver.ImServer;

/** The app's part of a network test: the IM server stand-in on port 80, BmobIM.init and a default handler. */
abstract class ImServerTestBase {

    static final String APP_KEY = "rugwmtc5uafllm5quz4xal";

    ImServer server;
    Application app;
    /**
     * Captured after init; tests read and set its socket and reconnectEnabled fields directly.
     */
    BmobIMClient client;
    /** every event handed to the default message handler, in order */
    final List<IMEvent> events = new ArrayList<>();

    /** The library's singletons outlive a Robolectric test: each test starts and ends with a fresh process state. */
    static void resetLibrary() throws Exception {
        // Nulls each singleton field by reflection so the next getInstance builds a new one. The
        // DB manager's per-user map is cleared instead of replaced.
        setStatic(BmobIM.class, "instance", null);
        setStatic(BmobIMClient.class, "instance", null);
        setStatic(CommandManager.class, "instance", null);
        ((Map<?, ?>) getStatic(BmobIMDBManager.class, "instances")).clear();
        DataStore.reset();
    }

    @Before
    public void startServerAndInit() throws Exception {
        resetLibrary();
        server = new ImServer().start();
        app = RuntimeEnvironment.getApplication();
        // Routes bindService for BmobImService to a real service binder, so BmobIM.init's binding
        // gets a connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobImService.class),
                Robolectric.setupService(BmobImService.class).onBind(null));
        BmobIM.init(app);
        shadowOf(Looper.getMainLooper()).idle(); // the service connection runs init (no user yet)
        BmobIM.registerDefaultMessageHandler(new BmobIMMessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
                // Synchronized because library callbacks add events while a test may read the
                // list.
                synchronized (events) {
                    events.add(event);
                }
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
                synchronized (events) {
                    events.add(event);
                }
            }
        });
        client = BmobIMClient.getInstance();
    }

    @After
    public void stopServer() throws Exception {
        // Disabled before the close so the close is not followed by a reconnect to the server
        // being stopped.
        client.reconnectEnabled = false;
        if (client.socket != null) client.socket.close();
        server.stop();
        AsyncServer.getDefault().run(() -> { }); // a socket callback still running ends before the reset
        resetLibrary();
    }

    /** Connects uid and returns the listener's result: the uid, or the error code. */
    Object connect(String uid) {
        final List<Object> result = new ArrayList<>();
        BmobIM.connect(uid, new ConnectListener() {
            @Override
            public void done(String u, BmobException e) {
                // Records the uid on success or the integer error code, so callers assertEquals
                // against either one.
                result.add(e == null ? u : e.getErrorCode());
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /** Handshake replies the library has logged as successful. */
    static long handshakeReplies() {
        // Matches on the exact log text, so it counts only lines with tag "smile" that start with
        // that phrase.
        return ShadowLog.getLogsForTag("smile").stream().filter(l -> l.msg.startsWith("handshakeReply success")).count();
    }

    /** Runs the paused main looper until cond holds (at most 10 s). */
    static void await(Callable<Boolean> cond) {
        try {
            // 400 rounds of a 25 ms sleep plus a looper idle give the 10 s limit. The condition is
            // checked before each round, so one that already holds returns at once.
            for (int i = 0; i < 400 && !cond.call(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The final check turns a timeout into an assertion failure. An exception thrown by
            // cond is rethrown wrapped in AssertionError.
            assertTrue("condition not reached", cond.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object getStatic(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself. A wrong name throws
        // NoSuchFieldException, which fails the setup.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
