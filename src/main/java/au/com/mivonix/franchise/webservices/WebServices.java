/*
 * Builds a URL from the base address, the method name and the URL-encoded query pairs, then reads
 * the whole reply as UTF-8 text. When a class is given, it maps the JSON reply's "d" member to
 * that class with Gson. Each call opens and disconnects its own connection and keeps no state. It
 * blocks until the reply is read or a timeout fires, and every failure reaches the caller as an
 * IOException.
 */
package au.com.mivonix.franchise.webservices;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The web service client: one HTTP GET per call to the address in the system property
 * noq.webservices.url.
 */
public class WebServices {

	private static final String BASE_URL_PROPERTY = "noq.webservices.url";
	/**
	 * Used when the system property is unset. The method name is appended straight after it, so
	 * the base must end with a slash.
	 */
	private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

	/**
	 * params[0] the method, optional params[1] the query pairs, optional params[2] the class the
	 * reply's "d" member is read into. Without a class the raw reply text is returned.
	 */
	@SuppressWarnings("unchecked")
	public static Object httpGet(Object... params) throws IOException {
		StringBuilder query = new StringBuilder();
		// A missing or null pair list gives an empty query, and the URL still ends in "?".
		if (params.length > 1 && params[1] != null) {
			for (NameValuePair pair : (List<NameValuePair>) params[1]) {
				if (query.length() > 0)
					query.append('&');
				// Names and values are both encoded, so a quoted value travels with %22 around it:
				// storeId "7" becomes storeId=%227%22.
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		URL url = new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + params[0] + "?"
				+ query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		String reply;
		try {
			// Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("GET");
			connection.addRequestProperty("Accept", "application/json");
			int status = connection.getResponseCode();
			// Only 200 counts as success. Any other status, including other 2xx codes, becomes an
			// IOException naming the method.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " from " + params[0]);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until the end of the stream. The bytes are decoded once at
			// the end, so a multi-byte character split across two chunks stays whole.
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			reply = out.toString("UTF-8");
		} finally {
			// Runs in finally, so a status error or a failed read still releases the connection.
			connection.disconnect();
		}
		// With no class given, the raw text is returned with no JSON check.
		if (params.length < 3 || params[2] == null)
			return reply;
		try {
			// getAsJsonObject throws IllegalStateException when the reply is not an object. A
			// missing "d" gives null, and Gson then returns null.
			JsonElement d = JsonParser.parseString(reply).getAsJsonObject().get("d");
			return new Gson().fromJson(d, (Class<?>) params[2]);
		} catch (JsonParseException | IllegalStateException e) {
			// Both kinds of parse failure become an IOException, so callers handle a single
			// exception type.
			throw new IOException("Bad reply from " + params[0], e);
		}
	}
}
