/*
 * Stand-in for the Facebook SDK's GraphUser (see com.facebook.Session).
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject inner) {
		super(inner);
	}

	public String getName() {
		// A missing name gives an empty string here, unlike the SDK, which gives null.
		return getInnerJSONObject().optString("name");
	}
}
