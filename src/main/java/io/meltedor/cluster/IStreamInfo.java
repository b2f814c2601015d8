package io.meltedor.cluster;

import io.meltedor.webrtc.VideoCodec;

/**
 * What a rendition of a stream carries, whether it is played on this node (a WebRTC muxer) or offered by another node
 */
public interface IStreamInfo {

	/**
	 * Implemented both by a local muxer and by a record of another node, so callers can treat both
	 * alike.
	 */
	int getVideoWidth();

	int getVideoHeight();

	int getVideoBitrate();

	int getAudioBitrate();

	VideoCodec getVideoCodec();
}
