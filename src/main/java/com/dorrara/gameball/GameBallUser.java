package com.dorrara.gameball;

public class GameBallUser {
	public GameBallUser(String id, String appId, String sign) {}
	public void bindUser(GameBallUser newUser) {}
}
