/*
 * Keeps the game's receiver (a Java class of the game side and the names of its success and error
 * methods) and delivers each JSON result to it: the public static method, taking one String, is
 * called through reflection.
 */
package com.aiyou.gamecloud.base;

import android.util.Log;

import com.aiyou.gamecloud.EGamePlatform;

public class AiyouBaseClass {
	private static final String TAG = AiyouBaseClass.class.getSimpleName();

	private String mNativeCls; // 游戏端接收消息的类名
	private String mSucFun; // 接收success消息的方法名
	private String mErrFun; // 接收error消息的方法名

	protected EGamePlatform mPlatform;

	public void InitNativeParam(String cls, String suc, String err) {
		Log.i(TAG, "init native param, cls:" + cls + ",suc:" + suc + ",err:" + err);
		mNativeCls = cls;
		mSucFun = suc;
		mErrFun = err;
	}

	public void setPlatform(EGamePlatform gp) {
		mPlatform = gp;
	}

	public void feedBackSuccess(String fbContext) {
		callNativeFun(mSucFun, fbContext);
	}

	public void feedBackError(String fbContext) {
		callNativeFun(mErrFun, fbContext);
	}

	private void callNativeFun(String funName, String fbContext) {
		try {
			Class.forName(mNativeCls).getMethod(funName, String.class).invoke(null, fbContext);
		} catch (Exception e) {
			Log.e(TAG, "feed back to " + mNativeCls + "." + funName + " failed:" + e + ", content:" + fbContext);
		}
	}
}
