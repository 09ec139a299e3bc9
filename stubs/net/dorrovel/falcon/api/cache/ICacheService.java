// Stand-in for the cache service of the maker's framework (net.dorrovel.falcon), which can't be
// had; PanServiceImpl keeps its sessions in it.
package net.dorrovel.falcon.api.cache;

public interface ICacheService {
	/**
	 * The value stored under key, or null.
	 */
	Object get(String key);

	void set(String key, Object value);
}
