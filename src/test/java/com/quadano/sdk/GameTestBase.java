/*
 * Runs the example game with the phone's part, as the README's start command does, but with a
 * receiver class and listeners that record what the SDK reports. The RTMP server of stubs/ must
 * be up at the rtmp.url setting.
 */
package com.quadano.sdk;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quadano.example.GameActivity;
import com.quadano.example.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	static final String URL = System.getProperty("rtmp.url", "rtmp://127.0.0.1:1935/live");
	static final String DEAD_URL = "rtmp://127.0.0.1:1/live";

	/** "suc {json}" and "err {json}" as the game's receiver got them, then the listeners' lines. */
	static final List<String> results = Collections.synchronizedList(new ArrayList<>());
	static final List<String> events = Collections.synchronizedList(new ArrayList<>());

	protected GameActivity game;
	protected Phone phone;
	protected RtmpMgrCls mgr;

	public static void suc(String json) {
		results.add("suc " + json);
	}

	public static void err(String json) {
		results.add("err " + json);
	}

	@Before
	public void setUpGame() throws Exception {
		results.clear();
		events.clear();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		phone = new Phone(game);
		mgr = RtmpMgrCls.getInstance();
		mgr.InitNativeRtmpClass(GameTestBase.class.getName(), "suc", "err");
		GameActivity.Listener recorder = new GameActivity.Listener() {
			@Override
			protected void print(String line) {
				events.add(line);
			}
		};
		RtmpMgrCls.SetLiveSendCb(recorder);
		RtmpMgrCls.SetLiveWatchCb(recorder);
		mgr.setEventCallback(recorder);
		phone.run(50);
	}

	@After
	public void stopAll() throws Exception {
		mgr.setDebugFlag(false, "");
		mgr.RtmpStopScreenAudioLive();
		mgr.RtmpStopCameraAudioLive();
		mgr.RtmpStopAudioLive();
		mgr.RtmpStopLiveCamera();
		mgr.RtmpStopWatchLive();
		phone.run(50);
	}

	/** Runs the phone and the main looper until the condition holds, at most 5 s. */
	protected void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			phone.run(20);
		assertTrue("waited for " + what + "; results " + results + ", events " + events, condition.getAsBoolean());
	}

	/** The first window of type cls that the game's window manager shows, or null. */
	protected <T extends View> T window(Class<T> cls) {
		ShadowWindowManagerImpl wm = Shadow.extract(game.getWindowManager());
		for (View root : wm.getViews())
			if (cls.isInstance(root))
				return cls.cast(root);
		return null;
	}

	/** The last result for the operation, "suc {json}" or "err {json}", or null. */
	static String result(ERtmpCallBackType op) {
		synchronized (results) {
			for (int i = results.size() - 1; i >= 0; i--)
				if (results.get(i).contains("\"callBackFun\":\"" + op.name() + "\""))
					return results.get(i);
		}
		return null;
	}

	static JSONObject retMsg(String result) throws Exception {
		return new JSONObject(result.substring(4)).getJSONObject("retMsg");
	}
}
