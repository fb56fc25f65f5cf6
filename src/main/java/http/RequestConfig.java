/*
 * Holds the parts of a request address as final values, along with an optional read-only map of
 * options.
 */
package http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RequestConfig {

	public final String scheme;

	public final String host;

	public final int port;

	public final Route route;

	public final String path;

	public final String query;

	public final String fragment;

	private final Map<String, String> options;

	public RequestConfig(String scheme, String host, int port, Route route,
	                     String path, String query, String fragment) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.route = route;
		this.path = path;
		this.query = query;
		this.fragment = fragment;
		this.options = null;
	}

	public RequestConfig(String scheme, String host, int port, Route route,
	                     String path, String query, String fragment, Map<String, String> options) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.route = route;
		this.path = path;
		this.query = query;
		this.fragment = fragment;
		// The options are copied into a read-only map, so later changes to the caller's map do not
		// show here; a null map stays null, as it does with the shorter constructor.
		this.options = options != null ? Collections.unmodifiableMap(new HashMap<String, String>(options)) : null;
	}

	public Map<String, String> getOptions() {
		return this.options;
	}

	/**
	 * This helper for building maps skips null values, so it never adds a key with a null value.
	 */
	protected void putIfNotNull(Map<String, String> map, String key, String value) {
		if (value != null) map.put(key, value);
	}
}
