package io.meltedor.servlet;

/**
 * Keeps the chunks of files still being written, so they can be served while they grow.
 */
public interface IChunkedCacheManager {

	/**
	 * Chunks are kept for a key only between addCache and removeCache.
	 */
	void addCache(String key);

	void append(String key, byte[] data);

	void removeCache(String key);
}
