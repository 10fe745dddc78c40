/*
 * Handles heartbeat intents on a worker thread. A null intent does nothing, and when no
 * BmobIMClient exists, the intent initializes one instead of sending a heartbeat.
 */
package cn.bmob.newim.core.service;

import android.app.IntentService;
import android.content.Intent;

import cn.bmob.newim.core.BmobIMClient;

/**
 * 发送IM心跳
 */
public class HeartBeatService extends IntentService{

	public HeartBeatService(){
		super("BMOB_HEARTBEAT_SEVICE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null){
			if(BmobIMClient.getInstance()==null){
				BmobIMClient.init(getApplicationContext());
			}else{
				BmobIMClient.getInstance().sendHeartbeat();
			}
		}
	}
}
