package com.lormebex.sdk.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose getters answer 0, "" or null for a missing field instead of throwing.
 */
public class JsonResult {

	private final JSONObject object;

	public JsonResult(JSONObject object) {
		this.object = object;
	}

	/**
	 * @return the text as a JSON object, or null when it is not one
	 */
	public static JsonResult parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JsonResult(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	public int getInt(String name) {
		return object.optInt(name);
	}

	public double getDouble(String name) {
		return object.optDouble(name, 0);
	}

	public String getString(String name) {
		return object.optString(name);
	}

	public JsonResult getObject(String name) {
		JSONObject child = object.optJSONObject(name);
		return child == null ? null : new JsonResult(child);
	}

	public JsonArray getArray(String name) {
		JSONArray array = object.optJSONArray(name);
		return array == null ? null : new JsonArray(array);
	}
}
