/*
 * Base for screens: declares abstract steps to bind views, show fetched data and fetch it, plus
 * two handler message codes. It calls Manager.getInstance with the application context before
 * super in onCreate and onResume. Subclasses call the three steps themselves.
 */
package com.sellerix.xiteng.act;

import android.app.Activity;
import android.os.Bundle;

import com.zalrinor.util.Manager;

public abstract class BaseAct extends Activity {
	
	protected static final int MSG_SERVICEDATA_ERROR = -100; // 获取数据错误
	protected static final int MSG_SERVICEDATA_OK    = 100;  // 获取数据成功
	
	/**
	 * 初始化页面
	 */
	protected abstract void initViews();
	
	/**
	 * 根据获取到的数据更新页面内容
	 */
	protected abstract void updateViews();
	
	/**
	 * 获取网络数据
	 */
	protected abstract void getServiceData();
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Manager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);

	}
	
	@Override
	protected void onResume() {
		Manager.getInstance(getApplicationContext());
		super.onResume();
	}

}
