package com.lormebex.sdk.json;

import org.json.JSONArray;

/**
 * A JSON array of objects, read as {@link JsonResult}s.
 */
public class JsonArray {

	private final JSONArray array;

	public JsonArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JsonResult getObject(int index) {
		return new JsonResult(array.optJSONObject(index));
	}
}
