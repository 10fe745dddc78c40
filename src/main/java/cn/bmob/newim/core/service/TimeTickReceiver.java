/*
 * BmobImService registers this receiver in code for ACTION_TIME_TICK, which the system sends every
 * minute. On each tick, it calls BmobIMClient.init again when IMUtils.isServiceRunning reports
 * false.
 */
package cn.bmob.newim.core.service;

import android.content.Context;
import android.content.Intent;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.util.BaseReceiver;
import cn.bmob.newim.util.IMLogger;

final class TimeTickReceiver extends BaseReceiver{
	
	private BmobImService service;
	
	TimeTickReceiver(BmobImService service) {
		this.service=service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_TIME_TICK)){
			boolean serviceRunning = IMUtils.isServiceRunning(context);
			IMLogger.info("receive ACTION_TIME_TICK broadcast :"+serviceRunning);
			//未在运行时重新初始化
			if(!serviceRunning){
				// Uses the service's application context, not the context passed to onReceive.
				BmobIMClient.init(service.getApplicationContext());
			}
		}
	}
}
