package com.dorrara.gameball;

import android.os.Bundle;
import java.util.ArrayList;

/** The ball's buttons (images and view ids) and info (message, messageLink, home_link). */
public class GameBallSrc {
	ArrayList<Integer> mImgIds;
	ArrayList<Integer> mBtnIds;
	Bundle mInfo;

	public GameBallSrc(ArrayList<Integer> imgIds, ArrayList<Integer> btnIds, Bundle info) {
		mImgIds = imgIds;
		mBtnIds = btnIds;
		mInfo = info;
	}
}
