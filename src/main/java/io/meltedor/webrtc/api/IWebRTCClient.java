/*
 * Is what a muxer and the adaptor see of one playing client. Media goes in through sendVideoPacket
 * and sendAudioPacket, and signalling goes in through setRemoteDescription and addIceCandidate.
 * The remaining methods read send statistics and channel measurements, or change the resolution or
 * quality the client plays.
 */
package io.meltedor.webrtc.api;

import java.nio.ByteBuffer;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.NaluIndex;
import org.webrtc.SessionDescription;

import io.meltedor.statistic.type.WebRTCAudioSendStats;
import io.meltedor.statistic.type.WebRTCVideoSendStats;

/**
 * A client that plays a stream: a muxer hands it the stream's packets.
 */
public interface IWebRTCClient {

	/**
	 * @param timestamp in nanoseconds
	 */
	void sendVideoPacket(ByteBuffer videoPacket, boolean isKeyFrame, long timestamp, int frameRotation, List<NaluIndex> naluIndices, String trackId);

	void sendAudioPacket(ByteBuffer audioPacket, long timestamp, String trackId);

	int getTargetBitrate();

	void setRemoteDescription(SessionDescription sdp);

	void addIceCandidate(IceCandidate iceCandidate);

	void setVideoResolution(int width, int height);

	/**
	 * A client can hold several muxers, since the lookup takes a stream id.
	 */
	IWebRTCMuxer getWebRTCMuxer(String streamId);

	void stop();

	float getVideoFrameSentPeriod();

	float getAudioFrameSentPeriod();

	long getSendVideoPacketCallCount();

	long getSendAudioPacketCallCount();

	WebRTCVideoSendStats getVideoStats();

	WebRTCAudioSendStats getAudioStats();

	int getExcessiveBandwidthCount();

	void increaseExcessiveBandwidthCount();

	void resetExcessiveBandwidthCount();

	void cacheChannelParameters();

	int getCachedPacketLoss();

	int getRttMeasurement();

	int getPacketLoss();

	void setTryCountBeforeSwitchBack(int tryCount);

	int getTryCountBeforeSwitchBack();

	int getCachedRttMeasurement();

	boolean forceStreamQuality(int streamHeight, String subtrackId);

	String getClientInfo();

	/**
	 * Adds one muxer to the client; removeWebRTCMuxer below takes it back out.
	 */
	void addWebRTCMuxer(IWebRTCMuxer webRTCMuxer);

	void removeWebRTCMuxer(IWebRTCMuxer webRTCMuxer);

	void notifyWebRTCClientAboutChangeInResolution(int targetResolutionHeight, String trackId);

	String getRemoteIpAddress();

	String getStreamId();
}
