package io.meltedor.enterprise.cluster.webrtc;

import java.io.Serializable;

/**
 * A data channel message between the origin and an edge.
 */
public class DataChannelPacket implements Serializable {
	/**
	 * Origin and edge must both have this class with the same serial version to exchange packets.
	 */
	private static final long serialVersionUID = 1L;

	public final byte[] data;
	public final boolean binary;
	public final String streamId;

	public DataChannelPacket(byte[] data, boolean binary, String streamId) {
		this.data = data;
		this.binary = binary;
		this.streamId = streamId;
	}
}
