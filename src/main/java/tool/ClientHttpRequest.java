/*
 * Posts URL-encoded form fields to one URL and returns the response body as a stream. Fields set
 * by setParameters are merged with those passed to each post call, and the per-call values win on
 * equal keys.
 */
package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ClientHttpRequest {

	private URL url;
	/**
	 * These are the default fields for every post. setParameters keeps the caller's map itself, so
	 * changes made to that map before a post are sent too.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	public ClientHttpRequest(URL url) {
		this.url = url;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	// sends the parameters set before and the ones given as one form POST, returns the answer's body
	public InputStream post(Map<String, String> parameters) throws IOException {
		// Copying keeps the merge from writing per-call fields into the stored defaults.
		Map<String, String> all = new HashMap<String, String>(this.parameters);
		all.putAll(parameters);

		StringBuffer form = new StringBuffer();
		for (Map.Entry<String, String> parameter : all.entrySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
			form.append('=');
			// URLEncoder.encode throws NullPointerException on a null key or value, so every field
			// needs a non-null value.
			form.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
		}

		URLConnection connection = this.url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		// The body must be fully written and closed before getInputStream, which sends the request
		// and reads the answer. For HTTP, an error status makes getInputStream throw IOException.
		out.close();

		return connection.getInputStream();
	}
}
