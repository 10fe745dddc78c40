/*
 * The binder returned by BmobImService.onBind. Its init creates the BmobIMClient singleton only
 * when none exists yet, so later calls only log.
 */
package cn.bmob.newim.core.service;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.util.IMLogger;

/**
 * 创建IM连接通道
 */
public class ConnectStub extends cn.bmob.newim.core.aidl.ConnectStub {

	private Context context;

	public ConnectStub(Context context){
		this.context = context;
	}

	@Override
	public void init() {
		if(BmobIMClient.getInstance()==null){
			IMLogger.debug("ConnectStub-->BmobIMClient is null,initing...");
			BmobIMClient.init(context);
		}else
			IMLogger.debug("ConnectStub-->inited");
	}

}
