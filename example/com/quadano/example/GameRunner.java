/*
 * Runs the example game under Robolectric and makes the RtmpMgrCls calls that the system property
 * "calls" lists, separated by ';': a method name and its arguments, e.g.
 * "RtmpStartAudioLive rtmp://127.0.0.1:1935/live; RtmpGetLiveStatus; RtmpStopAudioLive"; a word ""
 * stands for an empty string.
 * It prints each call's return value and lets the phone and the SDK run for a while between calls.
 * "refuse=true" makes the phone refuse the screen-capture permission. Not a test: the README's
 * start command runs it by name.
 */
package com.quadano.example;

import com.quadano.sdk.RtmpMgrCls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GameRunner {
	@Test
	public void run() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Phone phone = new Phone(game);
		phone.grantCapture = !Boolean.getBoolean("refuse");
		phone.run(200);
		for (String call : System.getProperty("calls", "RtmpGetLiveStatus").split(";")) {
			String[] words = call.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			System.out.println("[call] " + call.trim() + " -> " + invoke(words));
			phone.run(Long.getLong("wait", 1500));
		}
	}

	private static Object invoke(String[] words) throws Exception {
		for (Method m : RtmpMgrCls.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(words[0]) || types.length != words.length - 1)
				continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String w = words[i + 1].equals("\"\"") ? "" : words[i + 1]; // "" stands for an empty string
				args[i] = types[i] == int.class ? (Object) Integer.parseInt(w)
						: types[i] == boolean.class ? (Object) Boolean.parseBoolean(w) : w;
			}
			return m.invoke(RtmpMgrCls.getInstance(), args);
		}
		throw new IllegalArgumentException("no RtmpMgrCls method " + words[0] + " with " + (words.length - 1) + " arguments");
	}
}
