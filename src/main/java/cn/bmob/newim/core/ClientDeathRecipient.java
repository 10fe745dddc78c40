/*
 * Registered by the service connection through linkToDeath, so when the remote IM service's binder
 * dies the client's state is cleared.
 */
package cn.bmob.newim.core;

import android.os.IBinder;

import cn.bmob.newim.util.IMLogger;

final class ClientDeathRecipient implements IBinder.DeathRecipient{

    private BmobIMClient client;
    ClientDeathRecipient(BmobIMClient client){
        this.client = client;
    }

    @Override
    public final void binderDied() {
        IMLogger.info("----binderDied----");
        client.clear();
    }
}
