// Stand-in for the Facebook SDK 3.x (a sign-in service not rebuilt here).
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
	private final JSONObject mJson;
	public GraphUser(JSONObject json) { mJson = json; }
	public String getId() { return mJson.optString("id"); }
	public String getName() { return mJson.optString("name"); }
	public JSONObject getInnerJSONObject() { return mJson; }
}
