/*
 * Stand-in for the Facebook SDK's GraphObject (see com.facebook.Session).
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, while the SDK's GraphObject is an interface made by its factory.
 */
public class GraphObject {

	private final JSONObject inner;

	public GraphObject(JSONObject inner) {
		this.inner = inner;
	}

	public JSONObject getInnerJSONObject() {
		return inner;
	}
}
