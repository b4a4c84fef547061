package com.dorrara.android.share;

public class ShareListString {
	public static String getNameByKey(int requestCode) { return null; }
}
