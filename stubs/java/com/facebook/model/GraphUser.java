package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
	public String getId() { return null; }
	public String getName() { return null; }
	public JSONObject getInnerJSONObject() { return null; }
}
