/*
 * The game engines that host this SDK and receive its results.
 */
package com.aiyou.gamecloud;

public enum EGamePlatform {
	Unity, // unity游戏
	Cocos; // cocos游戏
}
