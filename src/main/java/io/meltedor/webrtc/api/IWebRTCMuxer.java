package io.meltedor.webrtc.api;

import java.util.Set;

import io.meltedor.cluster.IStreamInfo;

/**
 * One rendition of a stream that hands its packets to the clients registered to it.
 */
public interface IWebRTCMuxer extends IStreamInfo {

	String getStreamId();

	/**
	 * Only registered clients get this rendition's packets.
	 */
	void registerWebRTCClient(IWebRTCClient webRTCClient);

	void unRegisterWebRTCClient(IWebRTCClient webRTCClient);

	int getClientCount();

	/**
	 * The clients counted by getClientCount.
	 */
	Set<IWebRTCClient> getClientList();
}
