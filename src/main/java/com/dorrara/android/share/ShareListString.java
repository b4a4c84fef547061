package com.dorrara.android.share;

/** The share channels: name, app package and request code (clear of DorraraBase's codes). */
public class ShareListString {
	static final String[] NAMES = {"Facebook", "Twitter", "LINE"};
	static final String[] PACKAGES = {"com.facebook.katana", "com.twitter.android", "jp.naver.line.android"};
	static final int[] CODES = {20001, 20002, 20003};

	public static String getNameByKey(int requestCode) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == requestCode) {
				return NAMES[i];
			}
		}
		return null;
	}
}
