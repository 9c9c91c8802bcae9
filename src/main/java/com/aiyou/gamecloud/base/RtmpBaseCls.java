/*
 * Base of the live manager: holds what the game hands in, the context and the platform.
 */
package com.aiyou.gamecloud.base;

import android.content.Context;

import com.aiyou.gamecloud.EGamePlatform;

public class RtmpBaseCls {
	protected Context mContext;
	protected EGamePlatform mPlatform;

	// 设置context，必须设置，资源查找也用它
	public void setContext(Context context) {
		mContext = context;
		ResUtils.setContext(context);
	}

	public void setPlatform(EGamePlatform gp) {
		mPlatform = gp;
	}
}
