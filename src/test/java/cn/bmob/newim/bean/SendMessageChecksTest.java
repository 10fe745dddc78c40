/*
 * Sends a series of messages through one private conversation and checks, by the codes the
 * listener records, which check refuses each one. No connect is made, so even a valid message
 * fails. Turning off the network and then signing out show the order of the checks: the no-uid
 * check comes before the network check, and the network check before the socket check.
 */
package cn.bmob.newim.bean;

import static cn.bmob.newim.core.config.ResponseCode.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;

@RunWith(RobolectricTestRunner.class)
public class SendMessageChecksTest {

    private final List<Integer> codes = new ArrayList<>();

    private final MessageSendListener listener = new MessageSendListener() {
        @Override
        public void done(BmobIMMessage msg, BmobException e) {
            // Records 0 for success, otherwise the error code, so the list holds one entry per
            // send, in send order.
            codes.add(e == null ? 0 : e.getErrorCode());
        }
    };

    private static BmobIMTextMessage text(String content) {
        BmobIMTextMessage msg = new BmobIMTextMessage();
        msg.setContent(content);
        return msg;
    }

    @Test
    public void invalidMessagesAreRefusedAndValidOneFailsWithoutConnection() {
        Application app = RuntimeEnvironment.getApplication();
        BmobIM.init(app);
        BmobUser.setCurrentUser(new BmobUser());
        BmobIMConversation c = BmobIMConversation.obtain(BmobIMClient.getInstance(),
                BmobIM.getInstance().startPrivateConversation(new BmobIMUserInfo("friend", "Friend", ""), null));
        BmobIMMessage untyped = new BmobIMMessage();
        untyped.setContent("hi");

        // Expected in order: blank text, text of 102400 chars, a message without a type, an image
        // without a file, an image whose file does not exist, then a valid text refused because no
        // socket is open.
        for (BmobIMMessage msg : Arrays.asList(text("   "), text(new String(new char[102400]).replace('\0', 'a')),
                untyped, new BmobIMImageMessage(), new BmobIMImageMessage("/no/such/picture.png"), text("hello"))) {
            c.sendMessage(msg, listener);
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.sendMessage(text("hello again"), listener);
        BmobUser.setCurrentUser(null); // no uid: the client check refuses the message
        c.sendMessage(text("hello"), listener);

        assertEquals(Arrays.asList(ERROR_SDK_MESSAGE_NULL.getCode(), ERROR_SDK_TOO_LARGET_CONTENT.getCode(),
                ERROR_SDK_MESSAGE_TYPE_NULL.getCode(), ERROR_SDK_FILE_MESSAGE_NULL.getCode(),
                ERROR_SDK_FILE_NOT_EXIST.getCode(), ERROR_SDK_SOCKET_CLOSE.getCode(),
                ERROR_SDK_NO_NETWORK.getCode(), ERROR_SDK_PARAMS_NULL.getCode()), codes);
    }
}
