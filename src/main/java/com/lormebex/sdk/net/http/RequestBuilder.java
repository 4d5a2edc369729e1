/*
 * Builds a URL-encoded form POST one call at a time. with() makes a builder for a context, path()
 * sets the address suffix, and each param() appends an encoded pair. execute() then sends the form
 * on the calling thread and wraps the body. The server address is read from the host app's
 * resources each time execute runs.
 */
package com.lormebex.sdk.net.http;

import android.content.Context;
import android.util.Log;

import com.lormebex.sdk.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a form to the backend, whose address is the string resource "api_server".
 */
public class RequestBuilder {

	private final Context context;
	private String path = "";
	private final StringBuilder form = new StringBuilder();

	private RequestBuilder(Context context) {
		this.context = context;
	}

	public static RequestBuilder with(Context context) {
		return new RequestBuilder(context);
	}

	public RequestBuilder path(String path) {
		this.path = path;
		return this;
	}

	public RequestBuilder param(String name, Object value) {
		try {
			// Pairs are joined with '&', and a null value is sent as an empty string. For example,
			// param("a", null) followed by param("b", 5) gives "a=&b=5".
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
		} catch (IOException e) {
			// URLEncoder's checked encoding exception is rethrown as an unchecked one, so callers
			// can chain calls without a try block.
			throw new IllegalStateException(e);
		}
		return this;
	}

	/**
	 * Sends the request on the calling thread.
	 * 
	 * @return the answer, or null when the backend could not be reached
	 */
	public ApiResponse execute() {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(ResourceUtil.getString(context, "api_server") + path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			// Bodies of answers with status 400 or higher are still read, from the error stream. A
			// null error stream gives an empty body instead of null.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			return new ApiResponse(body.toString("UTF-8"));
		} catch (IOException e) {
			Log.w("RequestBuilder", "request " + path + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				// The connection is released on both the success and the failure path.
				conn.disconnect();
			}
		}
	}
}
