/*
 * Collects a request's method, URL, headers, timeout, redirect choice and body in fields. readBody
 * then opens a fresh HttpURLConnection, applies them, writes the body and reads the whole response
 * as a string. Nothing is sent until execute or readBody runs, and each call sends the request
 * again. The response text is returned for error statuses too, so callers see the server's error
 * body but never the status code.
 */
package com.zaltetor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Fluent GET/POST client over java.net: headers, timeout and redirects are set first, the request
 * runs when the body is read.
 */
public class HttpRequest {
	private final String url;
	private final String method;
	/**
	 * Keeps headers in the order added; setting a name again replaces its value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private boolean followRedirects = true;
	private int timeout = 15000;
	private String body;

	private HttpRequest(CharSequence url, String method) {
		this.url = url.toString();
		this.method = method;
	}

	public static HttpRequest get(CharSequence url) {
		return new HttpRequest(url, "GET");
	}

	public static HttpRequest post(CharSequence url) {
		return new HttpRequest(url, "POST");
	}

	public HttpRequest header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/** Nothing to set up before the options: kept so call chains read in order. */
	public HttpRequest prepare() {
		return this;
	}

	public HttpRequest setFollowRedirects(boolean follow) {
		this.followRedirects = follow;
		return this;
	}

	public HttpRequest setTimeout(int millis) {
		this.timeout = millis;
		return this;
	}

	/** The request body, sent as a form unless a Content-Type header says otherwise. */
	public HttpRequest send(String body) {
		this.body = body;
		return this;
	}

	public String execute() throws IOException {
		return readBody("UTF-8");
	}

	public String readBody(String charset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setInstanceFollowRedirects(followRedirects);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			conn.setRequestProperty(h.getKey(), h.getValue());
		}
		if (body != null) {
			conn.setDoOutput(true);
			// Only a header put under exactly "Content-Type" stops the form default; the same
			// charset encodes the body and decodes the reply.
			if (!headers.containsKey("Content-Type")) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(charset));
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			// From status 400 up, the body comes from the error stream; that stream may be null,
			// and then an empty string is returned.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return "";
			}
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// Reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(chunk)) > 0;) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return buf.toString(charset);
		} finally {
			conn.disconnect();
		}
	}
}
