package com.dorrara.android.payment;

/** Held by DorraraBase for a game's SMS billing; the SDK calls nothing on it. */
public class SMSInAppBillingHelper {
}
