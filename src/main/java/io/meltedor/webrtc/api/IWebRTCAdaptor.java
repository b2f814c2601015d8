package io.meltedor.webrtc.api;

/**
 * Keeps the streams of the application and the clients that play them.
 */
public interface IWebRTCAdaptor {

	void registerMuxer(String streamId, IWebRTCMuxer webRTCMuxer);

	void unRegisterMuxer(String streamId, IWebRTCMuxer webRTCMuxer);

	int getNumberOfViewers(String streamId);
}
