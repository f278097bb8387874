/*
 * Subclasses convert themselves to and from Gson JSON objects and use the protected helpers on an
 * HttpURLConnection. One requestWrite form writes the body, then responseRead reads the reply.
 * Both bodies use UTF-8, and both streams are closed in finally blocks even when reading or
 * writing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Base of server requests and responses: the JSON form of the object, and the body
 * writing/reading shared by every HTTP(S) call.
 */
public abstract class ApiBase {
	private static final String CHARSET = "UTF-8";

	//Get JSON object.
	public abstract JsonObject toJSONObject();

	//Construct object from JSON.
	public abstract boolean fromJSONObject(JsonObject jsonobj);

	//Write the parameters as an url-encoded form body.
	protected void requestWrite(HttpURLConnection conn, List<NameValuePair> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			// Pairs are joined as name=value with '&' between them, and a null value leaves just
			// "name=". For example, (a,"x y") and (b,null) become "a=x+y&b=", because URLEncoder
			// turns a space into '+'.
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					body.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		// A Content-Type the caller set beforehand is kept; the form type is only a fallback.
		if (conn.getRequestProperty("Content-Type") == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		}
		writeBody(conn, body.toString().getBytes(CHARSET));
	}

	//Write the JSON object as the body.
	protected void requestWrite(HttpURLConnection conn, JsonObject data) throws IOException {
		if (conn.getRequestProperty("Content-Type") == null) {
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		}
		// A null object is sent as the empty JSON object "{}", so the body is never empty.
		writeBody(conn, (data == null ? "{}" : data.toString()).getBytes(CHARSET));
	}

	private void writeBody(HttpURLConnection conn, byte[] body) throws IOException {
		conn.setDoOutput(true);
		// This must run before getOutputStream. Because the length is known, Content-Length is
		// sent and the body is streamed instead of being buffered first.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
			out.flush();
		} finally {
			out.close();
		}
	}

	//Read the response body as UTF-8 text; an error status gives its error body, or null.
	protected String responseRead(HttpURLConnection conn) throws IOException {
		// Asking for the status code sends the request if it has not been sent yet.
		int code = conn.getResponseCode();
		// A status of 400 or more reads the error stream, which can be null when the server sent
		// no body; in that case null is returned.
		InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			// The body is collected as raw bytes in 4096-byte chunks and decoded only at the end,
			// so a multi-byte character split across chunks is not broken.
			return buf.toString(CHARSET);
		} finally {
			in.close();
		}
	}
}
