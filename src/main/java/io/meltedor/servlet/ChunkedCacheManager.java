/*
 * Keeps a thread-safe map from key to a copy-on-write list of byte chunks. addCache starts a key
 * with an empty list, replacing any earlier one, and removeCache drops it.
 */
package io.meltedor.servlet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chunks of each file being written, in memory (bean "chunked.cache.manager").
 */
public class ChunkedCacheManager implements IChunkedCacheManager {

	private Map<String, List<byte[]>> cache = new ConcurrentHashMap<>();

	@Override
	public void addCache(String key) {
		cache.put(key, new CopyOnWriteArrayList<>());
	}

	@Override
	public void append(String key, byte[] data) {
		List<byte[]> chunks = cache.get(key);
		// Chunks for a key never added, or already removed, are dropped silently.
		if (chunks != null) {
			chunks.add(data);
		}
	}

	@Override
	public void removeCache(String key) {
		cache.remove(key);
	}
}
