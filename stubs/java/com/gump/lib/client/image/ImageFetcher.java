// Stand-in for the image fetcher of the client library: downloads a URL into
// the app's cache folder and returns the file; not the real library.
package com.gump.lib.client.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher {

	public static File downloadBitmap(Context context, String url) throws IOException {
		if (url == null || url.length() == 0) {
			throw new IOException("No image URL");
		}
		File dir = context.getCacheDir();
		if (dir == null) {
			throw new IOException("No cache folder");
		}
		String name = "img_" + Integer.toHexString(url.hashCode());
		File file = new File(dir, name);
		File part = new File(dir, name + ".part");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		InputStream in = null;
		OutputStream out = null;
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			if (file.exists() && !file.delete()) {
				throw new IOException("Cannot replace " + file);
			}
			if (!part.renameTo(file)) {
				throw new IOException("Cannot write " + file);
			}
			return file;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			conn.disconnect();
			part.delete();
		}
	}
}
