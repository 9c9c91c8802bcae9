/*
 * Looks up the app's resource ids by name, so the SDK's views need no generated R class.
 */
package com.aiyou.gamecloud.base;

import android.content.Context;

public class ResUtils {
	public static final String RES_LY = "layout";
	public static final String RES_ID = "id";

	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static int getResIdByName(String type, String name) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}
}
