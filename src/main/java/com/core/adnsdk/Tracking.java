/*
 * Base for URL-based tracking handlers: subclasses decide through accept which URLs they handle
 * and perform the impression or click calls. The helpers here split a URL into a base and an
 * ordered query map and join them back together.
 */
package com.core.adnsdk;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

abstract class Tracking {
	public abstract boolean accept(final String url);

	public abstract boolean doImpression(Context ctx, String url);

	public abstract boolean doClick(Context ctx, String url);

	/**
	 * Joins the pairs in map iteration order, with no encoding and no added '?'; a base from
	 * getBaseUrl already ends with '?' or '/'. Example: base "a?" with {x=1, y=null} gives
	 * "a?x=1&y=".
	 */
	protected String getResultUrl(String baseUrl, Map<String, String> queryMap) {
		if ((baseUrl == null) || (queryMap == null)) {
			return null;
		}

		String toCall = baseUrl;

		boolean first = true;
		Set<String> keys = queryMap.keySet();
		for (String k : keys) {
			if (!first) {
				toCall += "&";
			} else {
				first = false;
			}
			String v = queryMap.get(k);
			if (v == null) {
				v = "";
			}
			toCall += k + "=" + v;
		}

		return toCall;
	}

	protected String getBaseUrl(String url) {
		int idx = url.lastIndexOf('?');
		if (idx < 0) {
			// Without a '?', the text after the last '/' is treated as the query.
			idx = url.lastIndexOf('/');
		}
		if (idx < 0) {
			return null;
		}

		// Keeps the separator, e.g. "h/p?x=1" gives "h/p?".
		return url.substring(0, idx + 1);
	}

	protected Map<String, String> getUrlQueries(String url) {
		String strQ;
		int idx = url.lastIndexOf('?');
		if (idx < 0) {
			idx = url.lastIndexOf('/');
		}
		if (idx < 0) {
			return null;
		}

		strQ = url.substring(idx + 1);

		// LinkedHashMap keeps the original pair order, so getResultUrl rebuilds the pairs in
		// place.
		Map<String, String> pairs = new LinkedHashMap<String, String>();

		String[] qs = strQ.split("&");
		for (String q : qs) {
			int li = q.indexOf("=");
			String k = q;
			// A part with no '=' or starting with '=' keeps its raw, undecoded text as the key.
			if (li > 0) {
				try {
					k = URLDecoder.decode(q.substring(0, li), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}

			String v = null;
			// Missing or empty values map to null, which getResultUrl writes back as an empty
			// value; decoded text is not re-encoded there.
			if (li > 0 && q.length() > li + 1) {
				try {
					v = URLDecoder.decode(q.substring(li + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			pairs.put(k, v);
		}

		return pairs;
	}
}
