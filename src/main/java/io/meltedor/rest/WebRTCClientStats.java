package io.meltedor.rest;

import io.meltedor.statistic.type.WebRTCAudioSendStats;
import io.meltedor.statistic.type.WebRTCVideoSendStats;

/**
 * The state of one WebRTC player of a stream: the bitrate its connection allows, the bitrate of its rendition,
 * how often it is sent frames and what it was sent
 */
public class WebRTCClientStats {

	private int measuredBitrate;
	private int sendBitrate;
	private float videoFrameSendPeriod;
	private float audioFrameSendPeriod;
	private long videoPacketCount;
	private long audioPacketCount;
	private int clientId;
	private String clientInfo;
	private String clientIp;
	private WebRTCVideoSendStats videoSentStats;
	private WebRTCAudioSendStats audioSentStats;

	/**
	 * The video and audio send stats are not constructor arguments. They stay null until their
	 * setters are called.
	 */
	public WebRTCClientStats(int measuredBitrate, int sendBitrate, float videoFrameSendPeriod, float audioFrameSendPeriod,
			long videoPacketCount, long audioPacketCount, int clientId, String clientInfo, String clientIp) {
		this.measuredBitrate = measuredBitrate;
		this.sendBitrate = sendBitrate;
		this.videoFrameSendPeriod = videoFrameSendPeriod;
		this.audioFrameSendPeriod = audioFrameSendPeriod;
		this.videoPacketCount = videoPacketCount;
		this.audioPacketCount = audioPacketCount;
		this.clientId = clientId;
		this.clientInfo = clientInfo;
		this.clientIp = clientIp;
	}

	public void setVideoSentStats(WebRTCVideoSendStats videoSentStats) {
		this.videoSentStats = videoSentStats;
	}

	public void setAudioSentStats(WebRTCAudioSendStats audioSentStats) {
		this.audioSentStats = audioSentStats;
	}
}
