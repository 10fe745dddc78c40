/*
 * The callback that ReConnectService passes to BmobIMClient.reConnect. It logs the result, then
 * hands the reconnect intent to ConnectChangeReceiver.completeWakefulIntent.
 */
package cn.bmob.newim.core.service;

import android.content.Intent;

import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

final class ReConnectListener extends ConnectListener {

	private Intent intent;

	ReConnectListener(ReConnectService service, Intent intent) {
		this.intent = intent;
	}
	
	@Override
	public final void done(String uid, BmobException e) {
		if(e==null)
			IMLogger.debug("---ReConnectService--->reConnect("+uid+")success");
		else
			IMLogger.error(e);
		// Runs on both success and failure, so the intent is completed whenever the reconnect
		// reports back.
		ConnectChangeReceiver.completeWakefulIntent(intent);
	}
}
