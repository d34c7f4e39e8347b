/*
 * Routes requests to Receive handlers registered under regex patterns in a static map. route gives
 * every handler whose pattern matches the whole URL the same callback. That callback sends replies
 * back through AidlAgent for remote requests or to the request's own reply otherwise.
 */
package app.auth;

import com.selrovel.protocol.android.AidlAgent;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PathRouter {
	/**
	 * Pattern does not define equals, so registering the same path twice keeps two entries.
	 */
	private static Map<Pattern, Receive<Request, Response>> routes = new HashMap<Pattern, Receive<Request, Response>>();

	public static void register(String path, Receive<Request, Response> handler) {
		routes.put(Pattern.compile(path), handler);
	}

	public static void clear() {
		routes.clear();
	}

	public static void route(final Request request) {
		String uri = request.url();
		boolean hit = false;
		Callback<Response> callback = new Callback<Response>() {
			@Override
			public void apply(Response response) {
				// Remote requests send every response through AidlAgent; local ones pass only
				// responses whose startLine is at least 200 on to the reply.
				if (request.booleanAttr(MessageAttrs.remote, false))
					AidlAgent.sendResponse(response);
				else if (response.startLine() >= 200)
					request.getReply().on(response);
			}
		};
		// All matching handlers run, not just the first, in the map's unspecified order.
		for (Pattern pattern : routes.keySet()) {
			// matches() needs the pattern to cover the whole URL, not just part of it.
			if (pattern.matcher(uri).matches()) {
				hit = true;
				routes.get(pattern).apply(request, callback);
			}
		}
		// With no match at all, BAD_REQUEST goes out through the same callback.
		if (!hit)
			callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
	}
}
