/*
 * The example game's receiver class, named in InitNativeRtmpClass: the SDK calls its public
 * static methods with each JSON result.
 */
package com.quadano.example;

public class GameReceiver {
	public static void onRtmpSuccess(String json) {
		print("success " + json);
	}

	public static void onRtmpError(String json) {
		print("error " + json);
	}

	static void print(String line) {
		System.out.println("[game] " + line);
	}
}
