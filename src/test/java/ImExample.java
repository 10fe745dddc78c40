/*
 * Robolectric test that runs the IM library against a local ImServer in two sessions and prints
 * each step. It first maps the library's service so that binding it works under Robolectric, then
 * initialises the library and registers a default handler before anyone connects. Alice connects,
 * opens a private conversation with bob and sends one text; after she disconnects, bob connects
 * and the text reaches the handler as an offline batch. Every asynchronous callback sets an atomic
 * flag or reference, and waitFor pumps the main looper until it flips or ten seconds pass. The
 * server is stopped in a finally block, even on timeout.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMTextMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.service.BmobImService;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;
import imserver.ImServer;

/**
 * The IM library's example, out of the default test run: starts the IM server stand-in, connects
 * "alice", who sends a text to "bob", then connects as "bob", who receives it offline. Prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

    /**
     * Static so the anonymous handler can set it and the main flow can poll it.
     */
    private static final AtomicBoolean offlineArrived = new AtomicBoolean();

    @Test
    public void run() throws Exception {
        // start returns the server itself, so it can be stopped in the finally block.
        ImServer server = new ImServer().start();
        System.out.println("1. IM server stand-in: HTTP on port 80, TCP on port " + server.getTcpPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the Android host binds the library's service for it
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobImService.class),
                    Robolectric.setupService(BmobImService.class).onBind(null));

            // the app's part
            BmobIM.init(app);
            // Registered before any connect, so the offline batch delivered when bob connects has
            // somewhere to go.
            BmobIM.registerDefaultMessageHandler(new BmobIMMessageHandler() {
                @Override
                public void onMessageReceive(MessageEvent event) {
                    System.out.println("   received from " + event.getMessage().getFromId() + ": " + event.getMessage().getContent());
                }

                @Override
                public void onOfflineReceive(OfflineMessageEvent event) {
                    System.out.println("   " + event.getTotalNumber() + " offline message(s) arrived");
                    // Each value is a list of events; all lists are walked, whatever their keys.
                    for (List<MessageEvent> fromOne : event.getEventMap().values()) {
                        for (MessageEvent e : fromOne) {
                            System.out.println("   offline from " + e.getMessage().getFromId() + ": " + e.getMessage().getContent());
                        }
                    }
                    // Unblocks the wait after bob connects.
                    offlineArrived.set(true);
                }
            });
            System.out.println("2. BmobIM.init done, default message handler registered");

            System.out.println("3. alice connected: " + connect("alice"));
            // startPrivateConversation makes the conversation entry for bob; obtain ties it to the
            // client so messages can be sent through it.
            BmobIMConversation conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(),
                    BmobIM.getInstance().startPrivateConversation(new BmobIMUserInfo("bob", "Bob", ""), null));
            BmobIMTextMessage text = new BmobIMTextMessage();
            text.setContent("Hi Bob, running at 7?");
            final AtomicBoolean sent = new AtomicBoolean();
            // Sending is asynchronous; done runs with a null exception on success.
            conversation.sendMessage(text, new MessageSendListener() {
                @Override
                public void done(BmobIMMessage msg, BmobException e) {
                    System.out.println("4. alice sent \"" + msg.getContent() + "\" to bob: " + (e == null ? "ok" : e));
                    sent.set(true);
                }
            });
            // Alice must not disconnect before the send has finished.
            waitFor(sent::get);

            BmobIM.getInstance().disConnect();
            // The current uid turning null is how the test learns the disconnect completed.
            waitFor(() -> BmobIM.getInstance().getCurrentUid() == null);
            System.out.println("5. alice disconnected");

            System.out.println("6. bob connects; what was sent to him offline reaches the default handler:");
            // Returns once bob's connect callback has run; the offline batch may still arrive
            // after that.
            Object bob = connect("bob");
            // Bob's result is printed only after the offline messages have come in.
            waitFor(offlineArrived::get);
            System.out.println("7. bob connected: " + bob);
        } finally {
            // Runs on success, failure or timeout, so the server never outlives the test.
            server.stop();
            System.out.println("8. server stopped");
        }
    }

    /** Connects uid and returns the listener's result: the uid or the error. */
    private static Object connect(String uid) throws InterruptedException {
        // Null means not done yet: a successful connect stores the uid, a failed one the
        // exception.
        final AtomicReference<Object> result = new AtomicReference<>();
        BmobIM.connect(uid, new ConnectListener() {
            @Override
            public void done(String u, BmobException e) {
                // A done with neither a uid nor an error leaves the reference null, and the wait
                // below then times out.
                result.set(e == null ? u : e);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Lets the main looper run until done holds (at most 10 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 100 ms give the ten seconds; idle runs the tasks queued on the main
        // looper, where callbacks land, and the sleep gives other threads time to work.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Checked once more after the last round; the exception fails the test, and ImExample's
        // finally block then stops the server.
        if (!done.getAsBoolean()) throw new IllegalStateException("timed out");
    }
}
