/*
 * Handles reconnect intents one at a time on a worker thread. Without a BmobIMClient, it
 * initializes one and completes the intent at once. Otherwise, completion waits for the
 * ReConnectListener after reConnect answers.
 */
package cn.bmob.newim.core.service;

import android.app.IntentService;
import android.content.Intent;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.util.IMLogger;

/**
 * 重新连接服务
 */
public class ReConnectService extends IntentService{

	public ReConnectService(){
		super("BMOB_RECONNCET_SEVICE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent !=null){
			IMLogger.debug("---ReConnectService--->RECONNECT"+intent.toString());
			if(BmobIMClient.getInstance()==null){
				IMLogger.debug("BmobIMClient is null");
				BmobIMClient.init(getApplicationContext());
				ConnectChangeReceiver.completeWakefulIntent(intent);
			}else{
				BmobIMClient.getInstance().reConnect(new ReConnectListener(this,intent));
			}
		}
	}
	
}
