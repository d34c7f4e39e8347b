/*
 * Stand-in support (not part of the app): one HTTP request to the stand-in forum site, with its
 * query, form (url-encoded or multipart) and cookie values taken apart.
 */
package standin.forum;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Request {
	/** A file part of a multipart form. */
	static class Upload {
		String field;
		String fileName;
		byte[] data;
	}

	final HttpExchange exchange;
	final String method;
	final String path;
	/** Query values first, form values over them. */
	final Map<String, String> params = new LinkedHashMap<String, String>();
	/** The form values alone (the csrf check needs them). */
	final Map<String, String> form = new LinkedHashMap<String, String>();
	final Map<String, String> cookies = new LinkedHashMap<String, String>();
	final List<Upload> uploads = new ArrayList<Upload>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getRawPath();
		parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);

		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String item : cookie.split(";")) {
				int eq = item.indexOf('=');
				if (eq > 0)
					cookies.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
			}
		}

		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			parseMultipart(body, type);
		else if (body.length > 0)
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
		params.putAll(form);
	}

	/** The value as sent, or "" when it is missing. */
	String raw(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** The value without surrounding blanks, or "" when it is missing. */
	String str(String name) {
		return raw(name).trim();
	}

	int integer(String name, int fallback) {
		try {
			return Integer.parseInt(str(name));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** "http://host:port" as the client addressed this server. */
	String origin() {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "localhost:" + exchange.getLocalAddress().getPort();
		return "http://" + host;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void parseUrlEncoded(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(name), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String type) {
		int b = type.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = type.substring(b + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
			boundary = boundary.substring(1, boundary.length() - 1);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF after the delimiter
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headerEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
			String name = headerParam(headers, "name");
			String fileName = headerParam(headers, "filename");
			if (fileName != null) {
				Upload u = new Upload();
				u.field = name;
				u.fileName = fileName;
				u.data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, u.data, 0, u.data.length);
				uploads.add(u);
			} else if (name != null) {
				form.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String param) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition"))
				continue;
			for (String item : line.split(";")) {
				item = item.trim();
				if (item.startsWith(param + "=")) {
					String v = item.substring(param.length() + 1);
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1)
						v = v.substring(1, v.length() - 1);
					return v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
