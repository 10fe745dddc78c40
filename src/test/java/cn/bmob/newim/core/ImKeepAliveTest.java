package cn.bmob.newim.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowConnectivityManager;

import com.koushikdutta.async.AsyncNetworkSocket;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.service.BmobImService;
import cn.bmob.newim.core.service.ConnectStub;
import cn.bmob.newim.core.service.HeartBeatService;
import cn.bmob.newim.core.service.NotifyService;
import cn.bmob.newim.core.service.ReConnectService;

@RunWith(RobolectricTestRunner.class)
public class ImKeepAliveTest extends ImServerTestBase {

    /** Runs an IntentService on one intent, as the system does. */
    static void run(Class<? extends IntentService> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    void awaitReconnect(AsyncNetworkSocket old) {
        await(() -> client.socket != null && client.socket != old && client.socket.isOpen()
                && client.getCurrentConnectStatus() == ConnectionStatus.CONNECTED);
    }

    /** Closes the user's socket from the server side and waits until the client sees it. */
    AsyncNetworkSocket kick() {
        AsyncNetworkSocket s = client.socket;
        server.kick("alice");
        await(() -> !s.isOpen());
        return s;
    }

    String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void heartbeatsAndReconnectsKeepTheConnection() {
        assertEquals("alice", connect("alice"));
        ScheduledAlarm beat = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(30000, beat.interval); // the server's handshakeTime
        Intent beatIntent = shadowOf(beat.operation).getSavedIntent();
        long replies = handshakeReplies();
        run(HeartBeatService.class, beatIntent);
        await(() -> handshakeReplies() > replies);

        // a heartbeat on a closed socket reconnects
        client.reconnectEnabled = false;
        AsyncNetworkSocket closed = kick();
        run(HeartBeatService.class, beatIntent);
        awaitReconnect(closed);

        // a socket closed by the server reconnects while reconnect is enabled
        client.reconnectEnabled = true;
        awaitReconnect(kick());

        // network broadcasts start ReConnectService, which reconnects
        client.reconnectEnabled = false;
        closed = kick();
        shadowOf(app).clearStartedServices();
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, "cn.bmob.action.RECONNECT", Intent.ACTION_USER_PRESENT}) {
            new ConnectChangeReceiver().onReceive(app, new Intent(action));
        }
        Intent reconnect = shadowOf(app).peekNextStartedService();
        for (int i = 0; i < 3; i++) assertEquals(ReConnectService.class.getName(), nextStartedService());
        run(ReConnectService.class, reconnect);
        awaitReconnect(closed);

        // disConnect closes the socket, sets DISCONNECT and clears the uid
        AsyncNetworkSocket open = client.socket;
        BmobIM.getInstance().disConnect();
        await(() -> client.socket == null);
        assertFalse(open.isOpen());
        assertEquals(ConnectionStatus.DISCONNECT, client.getCurrentConnectStatus());
        assertNull(BmobIM.getInstance().getCurrentUid());
    }

    @Test
    public void aNewConnectAfterDisConnectReconnectsAgain() {
        assertEquals("alice", connect("alice"));
        BmobIM.getInstance().disConnect();
        await(() -> client.socket == null);
        assertEquals("alice", connect("alice"));
        awaitReconnect(kick());
    }

    @Test
    public void lostNetworkSchedulesLimitedRetries() {
        assertEquals("alice", connect("alice"));
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo info = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        AsyncNetworkSocket closed = kick(); // the close callback finds no network
        await(() -> client.getCurrentConnectStatus() == ConnectionStatus.NETWORK_UNAVAILABLE);
        assertEquals(1, client.reconnectCount);
        network.setActiveNetworkInfo(info);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        awaitReconnect(closed);
        assertEquals(0, client.reconnectCount);

        // with the six retries used up none is scheduled
        client.reconnectCount = 6;
        network.setActiveNetworkInfo(null);
        client.reConnect(null);
        assertEquals(ConnectionStatus.NETWORK_UNAVAILABLE, client.getCurrentConnectStatus());
        assertNull(client.reconnectRunnable);

        // a disConnect with the socket closed and no network still logs the user out
        kick();
        BmobIM.getInstance().disConnect();
        assertNull(BmobIM.getInstance().getCurrentUid());
    }

    @Test
    public void imServiceBindsStartsAndIsRestarted() throws Exception {
        // bound as ConnectStub by the client's service connection
        assertTrue(client.serviceBound);
        assertTrue(client.protocolSender instanceof ConnectStub);

        // boot starts the service when it is not running; wake does not when it is
        shadowOf(app).clearStartedServices();
        new ConnectChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BmobImService.class.getName(), nextStartedService());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BmobImService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        new ConnectChangeReceiver().onReceive(app, new Intent("cn.bmob.action.WAKE"));
        assertNull(nextStartedService());

        // the start command goes foreground, starts NotifyService and sets the five-minute wake alarm
        ServiceController<BmobImService> service = Robolectric.buildService(BmobImService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(NotifyService.class.getName(), nextStartedService());
        ScheduledAlarm wake = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, wake.interval);
        assertEquals("cn.bmob.action.WAKE", shadowOf(wake.operation).getSavedIntent().getAction());

        // a time tick re-inits the client when the service is not running
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        setStatic(BmobIMClient.class, "instance", null);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(BmobIMClient.getInstance());
    }
}
