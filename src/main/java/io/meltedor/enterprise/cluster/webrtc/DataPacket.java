package io.meltedor.enterprise.cluster.webrtc;

import java.io.Serializable;

/**
 * A video (type 0) or audio (type 1) packet that the origin sends to the edges.
 * Video timestamps are in nanoseconds, audio timestamps as the muxer gives them.
 */
public class DataPacket implements Serializable {
	/**
	 * Origin and edge must both have this class with the same serial version to exchange packets.
	 */
	private static final long serialVersionUID = 1L;

	public final byte[] data;
	public final int type;
	public final boolean keyframe;
	public final long timestamp;
	public final int frameRotation;
	public final String trackId;

	/**
	 * @param reserved always null from the origin
	 * @param length the length of data
	 */
	public DataPacket(byte[] data, int type, boolean keyframe, long timestamp, Object reserved, int length, int frameRotation, String trackId) {
		// The array is kept as given, not copied, so it must not change after the packet is built.
		this.data = data;
		this.type = type;
		this.keyframe = keyframe;
		this.timestamp = timestamp;
		this.frameRotation = frameRotation;
		this.trackId = trackId;
	}
}
