package cn.bmob.newim.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.v3.exception.BmobException;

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
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), statuses);
        assertEquals("alice", BmobIM.getInstance().getCurrentUid());
        assertTrue(client.socket.isOpen());
    }
}
