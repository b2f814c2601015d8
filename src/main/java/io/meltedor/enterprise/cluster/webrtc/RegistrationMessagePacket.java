/*
 * Serializable message an edge sends first on each socket to choose a stream and a packet type.
 * The endpoint compares its stream id, codec, height, bitrates and app name with an OriginServer's
 * stream metadata and validates jwtToken. dataType picks the queue: 0 video, 1 audio, anything
 * else data channel.
 */
package io.meltedor.enterprise.cluster.webrtc;

import io.meltedor.webrtc.VideoCodec;

import java.io.Serializable;

public class RegistrationMessagePacket implements Serializable {
	private static final long serialVersionUID = 1L;
	 public final String streamId;
     public final int dataType;
     public final VideoCodec codec;
     public final int height;
     public final int videoBitrate;
     public final int audioBitrate;
	public final String jwtToken;
	public final String appName;

	public RegistrationMessagePacket(String streamId, int dataType, VideoCodec codec, int height, int videoBitrate, int audioBitrate, String jwtToken, String appName) {
		this.streamId = streamId;
        this.dataType = dataType;
        this.codec = codec;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
		this.jwtToken = jwtToken;
		this.appName = appName;
	}
}
