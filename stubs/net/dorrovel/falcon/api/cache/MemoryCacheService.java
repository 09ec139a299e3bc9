// Stand-in for the memcached-backed cache of the maker's framework (net.dorrovel.falcon), which
// can't be had: it keeps the values in memory.
package net.dorrovel.falcon.api.cache;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryCacheService implements ICacheService {
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	@Override
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public void set(String key, Object value) {
		values.put(key, value);
	}
}
