package io.meltedor.webrtc.api;

import java.util.List;

import io.meltedor.cluster.IStreamInfo;
import io.meltedor.webrtc.VideoCodec;

/**
 * Keeps the streams of the application and the clients that play them.
 */
public interface IWebRTCAdaptor {

	/**
	 * A stream has one muxer per rendition, and the adaptor finds them by stream id.
	 */
	void registerMuxer(String streamId, IWebRTCMuxer webRTCMuxer);

	void unRegisterMuxer(String streamId, IWebRTCMuxer webRTCMuxer);

	/**
	 * Registers the client to the stream's highest bitrate rendition in the codec
	 */
	boolean registerWebRTCClient(String streamId, IWebRTCClient webRTCClient, VideoCodec codec);

	/**
	 * Registers the client to the stream's rendition of that height and codec
	 */
	boolean registerWebRTCClient(String streamId, IWebRTCClient webRTCClient, int resolutionHeight, VideoCodec videoCodec);

	/**
	 * @return the stream's renditions, null if the stream is not here
	 */
	List<IStreamInfo> getStreamInfo(String streamId);

	/**
	 * Picks the rendition by height, while adaptStreamingQuality picks it from the client's
	 * connection.
	 */
	boolean forceStreamingQuality(String streamId, IWebRTCClient webRTCClient, int streamHeight);

	/**
	 * Moves the client to the rendition that fits its connection
	 */
	void adaptStreamingQuality(String streamId, IWebRTCClient webRTCClient, VideoCodec codec);

	/**
	 * Counts the clients registered to the stream's renditions.
	 */
	int getNumberOfViewers(String streamId);
}
