package com.lormebex.sdk.net.http;

import com.lormebex.sdk.json.JsonResult;

/**
 * A backend answer: its raw body, and that body read as a JSON object.
 */
public class ApiResponse {

	private final String body;

	public ApiResponse(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	/**
	 * @return the body as a {@link JsonResult}, or null when it is not a JSON object
	 */
	public Object getData() {
		return JsonResult.parse(body);
	}
}
