/*
 * Requests to the vendor server (registration, blacklist, newest version) and to Twitch's API
 * (channel and ingest servers). Each returns the reply body as text, or "" when the server cannot
 * be reached or answers with an error. VendorServer is the one setting naming the vendor server;
 * it points at the stand-in's default address on this machine.
 */
package com.renlavio.cloneryk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

	public static String VendorServer = "http://localhost:8321";
	public static String TwitchApi = "https://api.twitch.tv/kraken";

	/** The licence server's reply holds "<L>1" when it accepts the registration. */
	public static String RegisterRequest(String name, String email, String sn) {
		return get(VendorServer + "/register?name=" + Utils.toURLEncoded(name) + "&email=" + Utils.toURLEncoded(email)
				+ "&sn=" + Utils.toURLEncoded(sn), null, null);
	}

	/** JSON list of BlackListItem. */
	public static String QueryBlackList() {
		return get(VendorServer + "/blacklist", null, null);
	}

	/** JSON object with versionCode, versionName and url of the newest version. */
	public static String QueryNewestVersion() {
		return get(VendorServer + "/version", null, null);
	}

	/** JSON of the token owner's channel, with stream_key and url. */
	public static String QueryTwitchChannel(String clientId, String token) {
		return get(TwitchApi + "/channel", clientId, token);
	}

	/** JSON with ingests[] of name, url_template and default. */
	public static String QueryTwitchServer(String clientId) {
		return get(TwitchApi + "/ingests", clientId, null);
	}

	private static String get(String address, String clientId, String token) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (clientId != null) {
				conn.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json");
				conn.setRequestProperty("Client-ID", clientId);
			}
			if (token != null)
				conn.setRequestProperty("Authorization", "OAuth " + token);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			MyLog.e("HttpRequest", e.toString());
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
