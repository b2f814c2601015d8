/*
 * Mutable bean of video receive counters with a getter and setter per field; every value is set by
 * the caller, and none is derived here.
 */
package io.meltedor.statistic.type;

import java.math.BigInteger;

/**
 * Video a WebRTC publisher sent to the server in the last stats period
 */
public class WebRTCVideoReceiveStats {

	/**
	 * Counts of the three RTCP feedback request kinds, each a long that starts at 0.
	 */
	private long videoFirCount;
	private long videoPliCount;
	private long videoNackCount;
	/**
	 * Received packets as a long; the per-second companion below is a separately set value, not
	 * computed from this total.
	 */
	private long videoPacketsReceived;
	private long videoPacketsReceivedPerSecond;
	/**
	 * BigInteger totals starting at ZERO, so unset byte counts read as 0, not null.
	 */
	private BigInteger videoBytesReceived = BigInteger.ZERO;
	private BigInteger videoBytesReceivedPerSecond = BigInteger.ZERO;
	/**
	 * An int, unlike the long packet counts.
	 */
	private int videoPacketsLost;
	/**
	 * Boxed Double starting at 0.0; setJitter accepts null, after which unboxing getJitter() into
	 * a double throws NullPointerException.
	 */
	private Double jitter = 0.0;
	/**
	 * Frame total and, below it, its per-second rate, both longs starting at 0.
	 */
	private long videoFrameReceived;
	private long videoFrameReceivedPerSecond;

	public long getVideoFirCount() {
		return videoFirCount;
	}

	public void setVideoFirCount(long videoFirCount) {
		this.videoFirCount = videoFirCount;
	}

	public long getVideoPliCount() {
		return videoPliCount;
	}

	public void setVideoPliCount(long videoPliCount) {
		this.videoPliCount = videoPliCount;
	}

	public long getVideoNackCount() {
		return videoNackCount;
	}

	public void setVideoNackCount(long videoNackCount) {
		this.videoNackCount = videoNackCount;
	}

	public long getVideoPacketsReceived() {
		return videoPacketsReceived;
	}

	public void setVideoPacketsReceived(long videoPacketsReceived) {
		this.videoPacketsReceived = videoPacketsReceived;
	}

	public long getVideoPacketsReceivedPerSecond() {
		return videoPacketsReceivedPerSecond;
	}

	public void setVideoPacketsReceivedPerSecond(long videoPacketsReceivedPerSecond) {
		this.videoPacketsReceivedPerSecond = videoPacketsReceivedPerSecond;
	}

	public BigInteger getVideoBytesReceived() {
		return videoBytesReceived;
	}

	public void setVideoBytesReceived(BigInteger videoBytesReceived) {
		this.videoBytesReceived = videoBytesReceived;
	}

	public BigInteger getVideoBytesReceivedPerSecond() {
		return videoBytesReceivedPerSecond;
	}

	public void setVideoBytesReceivedPerSecond(BigInteger videoBytesReceivedPerSecond) {
		this.videoBytesReceivedPerSecond = videoBytesReceivedPerSecond;
	}

	public int getVideoPacketsLost() {
		return videoPacketsLost;
	}

	public void setVideoPacketsLost(int videoPacketsLost) {
		this.videoPacketsLost = videoPacketsLost;
	}

	public Double getJitter() {
		return jitter;
	}

	public void setJitter(Double jitter) {
		this.jitter = jitter;
	}

	public long getVideoFrameReceived() {
		return videoFrameReceived;
	}

	public void setVideoFrameReceived(long videoFrameReceived) {
		this.videoFrameReceived = videoFrameReceived;
	}

	public long getVideoFrameReceivedPerSecond() {
		return videoFrameReceivedPerSecond;
	}

	public void setVideoFrameReceivedPerSecond(long videoFrameReceivedPerSecond) {
		this.videoFrameReceivedPerSecond = videoFrameReceivedPerSecond;
	}
}
