package io.meltedor.webrtc.api;

/**
 * One rendition of a stream that hands its packets to the clients registered to it.
 */
public interface IWebRTCMuxer {

	void registerWebRTCClient(IWebRTCClient webRTCClient);

	void unRegisterWebRTCClient(IWebRTCClient webRTCClient);
}
