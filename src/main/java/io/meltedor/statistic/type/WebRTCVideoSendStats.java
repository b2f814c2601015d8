/*
 * Mutable bean of video send counters written through setters, with a getter only for
 * videoBytesSent; it computes nothing from what it holds.
 */
package io.meltedor.statistic.type;

import java.math.BigInteger;

/**
 * The video a player is sent: counts from the engine's statistics of the player's first video track
 */
public class WebRTCVideoSendStats {

	/**
	 * RTCP feedback request counts, each a long starting at 0.
	 */
	private long videoFirCount;
	private long videoPliCount;
	private long videoNackCount;
	/**
	 * Packet total and, below it, its per-second value, both set independently by the caller.
	 */
	private long videoPacketsSent;
	private long videoPacketsSentPerSecond;
	/**
	 * Starts at BigInteger.ZERO, so getVideoBytesSent returns 0 until set.
	 */
	private BigInteger videoBytesSent = BigInteger.ZERO;
	private BigInteger videoBytesSentPerSecond = BigInteger.ZERO;
	/**
	 * Encoded frame total and its per-second value, both longs starting at 0.
	 */
	private long videoFramesEncoded;
	private long videoFramesEncodedPerSecond;
	/**
	 * Caller-supplied stamp stored as given.
	 */
	private long timeMs;

	public void setVideoFirCount(long videoFirCount) {
		this.videoFirCount = videoFirCount;
	}

	public void setVideoPliCount(long videoPliCount) {
		this.videoPliCount = videoPliCount;
	}

	public void setVideoNackCount(long videoNackCount) {
		this.videoNackCount = videoNackCount;
	}

	public void setVideoPacketsSent(long videoPacketsSent) {
		this.videoPacketsSent = videoPacketsSent;
	}

	public void setVideoPacketsSentPerSecond(long videoPacketsSentPerSecond) {
		this.videoPacketsSentPerSecond = videoPacketsSentPerSecond;
	}

	public BigInteger getVideoBytesSent() {
		return videoBytesSent;
	}

	public void setVideoBytesSent(BigInteger videoBytesSent) {
		this.videoBytesSent = videoBytesSent;
	}

	public void setVideoBytesSentPerSecond(BigInteger videoBytesSentPerSecond) {
		this.videoBytesSentPerSecond = videoBytesSentPerSecond;
	}

	public void setVideoFramesEncoded(long videoFramesEncoded) {
		this.videoFramesEncoded = videoFramesEncoded;
	}

	public void setVideoFramesEncodedPerSecond(long videoFramesEncodedPerSecond) {
		this.videoFramesEncodedPerSecond = videoFramesEncodedPerSecond;
	}

	public void setTimeMs(long timeMs) {
		this.timeMs = timeMs;
	}
}
