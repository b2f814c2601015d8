package io.meltedor.plugin.api;

/**
 * Gets a plugin the packets of a stream that is published on another node of the cluster.
 */
public interface IClusterStreamFetcher {

	/**
	 * The listener is the same interface used for local streams.
	 */
	boolean register(String streamId, IPacketListener listener);

	boolean remove(String streamId, IPacketListener listener);
}
