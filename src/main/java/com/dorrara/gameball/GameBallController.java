package com.dorrara.gameball;

import android.app.Activity;

public class GameBallController {
	public static boolean logEnable;
	public static String customData;
	public GameBallController(Activity a, GameBallSrc src) {}
	public static void recordAction(String action) {}
	public void setListener(GameBallListener l) {}
	public void setGbuser(GameBallUser u) {}
	public void showBall() {}
	public void hideBall() {}
	public interface GameBallListener {
		public void onGameBallButtonClick(int buttonId);
	}
}
