/*
 * Gives the download manager its static helpers: network checks through the active NetworkInfo,
 * MD5 hex strings of a text or of a file's contents, and an opener for HTTP requests. None of them
 * keeps state, and the MD5 helpers return null on failure instead of throwing.
 */
package cool.sdk.download.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

//下载管理器的网络和MD5方法
public class DlMethod {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, and both checks below treat that
		// as not connected.
		return cm.getActiveNetworkInfo();
	}

	public static boolean IsNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean IsWifiConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A connected mobile network gives false here, while IsNetworkAvailable gives true for it.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// Lower-case hex, 32 characters
	private static String toHex(byte[] digest) {
		// Signum 1 reads the digest as a positive number, and %032x pads with leading zeros, so a
		// digest whose first byte is 0 still gives 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}

	//字符串的MD5, 用作文件名
	public static String MD5(String text) {
		try {
			// Any failure, such as a null text, is caught and gives null.
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	//文件内容的MD5, 读不到时返回null
	public static String getMD5String(String path) {
		try (InputStream input = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int len;
			// Stops at end of file, where read returns -1; a missing or unreadable path gives null
			// through the catch.
			while ((len = input.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			return null;
		}
	}

	// POSTs postParams when they are given, else GETs; headers are name/value pairs. The caller
	// reads the answer from the returned connection.
	public static HttpURLConnection HttpPostEx(Context context, String url, int connectTimeout, int readTimeout, byte[] postParams,
			String... headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		// Names and values come in pairs, and an odd last entry has no value and is skipped: three
		// strings set only the first header.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (postParams != null) {
			// Writing the body sends the request; with no postParams nothing is written and the
			// connection keeps its default GET.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(postParams);
			}
		}
		return conn;
	}

}
