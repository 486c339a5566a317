/*
 * Holds cached response bodies in a shared concurrent map that has no eviction.
 */
package common.web.tools.filter.crypt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries stay until overwritten by the same key.
 */
public class ResponseCacheTool {
	private static final Map<String, String> cache = new ConcurrentHashMap<>();

	public static void put(String key, String msg) {
		cache.put(key, msg);
	}

	public static String get(String key) {
		return cache.get(key);
	}
}
