/*
 * Translates the SDK's English texts. getText returns the zh_TW entry when the locale string set
 * by setLocaleStr is exactly zh_TW. Otherwise, or for a key with no entry, it returns the English
 * key itself. The table is filled once, when the class loads, from an array of alternating English
 * and translated strings.
 */
package com.dorrara.android.language;

import java.util.HashMap;
import java.util.Map;

/** The SDK's texts: English keys, with a table for each other locale. */
public class MText {
	private static final Map<String, String> ZH_TW = new HashMap<String, String>();
	/**
	 * Starts empty, so every text stays English until setLocaleStr is called.
	 */
	private static String localeStr = "";

	static {
		String[] t = {
				"Please check your internet status.", "請檢查您的網路狀態。",
				"Internet Error", "網路錯誤",
				"Confirm", "確定",
				"Cancel", "取消",
				"Error", "錯誤",
				"Caution", "注意",
				"Please Wait...", "請稍候...",
				"Facebook Already Bound", "已綁定Facebook",
				"Has already be bound with a facebook account.", "已經綁定了Facebook帳號。",
				"Are you sure to logout?", "確定要登出嗎？",
				"All the data may be earse after logout!", "登出後所有資料可能會被清除！",
				"Facebook Account Expired. Please login again", "Facebook帳號已過期，請重新登入",
				"Error in data, login again", "資料錯誤，請重新登入",
				"Login with Facebook", "使用Facebook登入",
				"Play as Guest", "以訪客身分遊玩",
				"Bind Facebook", "綁定Facebook",
				"Logout", "登出",
				// payment
				"Payment Method", "付款方式",
				"Store", "商店",
				"Redeem Code", "兌換序號",
				"Please enter the code", "請輸入序號",
				// ads
				"Close", "關閉",
				"Exit the game?", "確定要離開遊戲嗎？",
				"Exit", "離開",
				// ball, share, rating
				"Customer Service", "客服",
				"Share", "分享",
				" is not installed.", " 尚未安裝。",
				"Enjoying the game? Please rate it!", "喜歡這款遊戲嗎？請給我們評分！",
				"Rate", "評分",
				"No, thanks", "不了，謝謝",
		};
		// Reads the array two at a time: t[i] is the English key and t[i + 1] its translation. The
		// array must have an even length, or the last step reads past its end.
		for (int i = 0; i < t.length; i += 2) {
			ZH_TW.put(t[i], t[i + 1]);
		}
	}

	public static void setLocaleStr(String locale) {
		localeStr = locale;
	}

	public static String getText(String key) {
		// Matching is exact: zh_TW matches, but zh-TW or zh does not.
		String text = "zh_TW".equals(localeStr) ? ZH_TW.get(key) : null;
		return text != null ? text : key;
	}
}
