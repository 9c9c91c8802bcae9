/*
 * Acts as a short-lived host for the screen-capture permission request. It needs an int "type"
 * extra and finishes at once without one. While alive, it is registered with ScreenCaptureUtil and
 * cleared again in onDestroy. The request's result is forwarded, or reported as a user cancel, and
 * the activity then always finishes.
 */
package com.quadano.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

public class ScreenLiveActivity extends Activity {
    private static final String TAG = ScreenLiveActivity.class.getSimpleName();

    private int mType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitData();
    }

    private void InitData() {
        Log.i(TAG, "init data in");
        mType = -1;
        Intent it = getIntent();
        // -1 marks a missing extra, which ends the activity before it registers anywhere.
        if (it != null) mType = it.getIntExtra("type", mType);
        Log.i(TAG, "get type is:" + mType);
        if (mType == -1) {
            finish();
            return;
        }
        ScreenCaptureUtil.setActivity(this);
        Log.i(TAG, "oncreate out");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart in");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume in");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy in");
        ScreenCaptureUtil.setActivity(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "rltCode:" + resultCode + ", reqCode:" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 录屏相关回调
        if (requestCode == ScreenCaptureUtil.REQUEST_SCREEN_CAP_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                // Any result other than RESULT_OK, including backing out of the dialog, is
                // reported as a user cancel.
                RtmpMgrCls.getInstance().procSendLiveUserCanceled();
                finish();
                return;
            }
            ScreenCaptureUtil.onActivityResult(resultCode, data);
        }

        // Finishing after every result keeps this activity from staying on screen once capture has
        // been granted or refused.
        finish();
    }
}
