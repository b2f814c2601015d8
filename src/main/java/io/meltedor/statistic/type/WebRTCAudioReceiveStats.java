/*
 * Plain mutable bean with a getter and setter for each field; it derives nothing, so per-second
 * values and totals are whatever the caller sets.
 */
package io.meltedor.statistic.type;

import java.math.BigInteger;

/**
 * Audio a WebRTC publisher sent to the server in the last stats period
 */
public class WebRTCAudioReceiveStats {

	private long audioPacketsReceived;
	private long audioPacketsReceivedPerSecond;
	/**
	 * Byte totals are BigInteger and start at ZERO, so an unset value reads as 0 rather than null;
	 * the setter stores null if it is given one.
	 */
	private BigInteger audioBytesReceived = BigInteger.ZERO;
	private BigInteger audioBytesReceivedPerSecond = BigInteger.ZERO;
	/**
	 * Held as an int while received packets are a long, so callers must fit the loss count into
	 * int range.
	 */
	private int audioPacketsLost;
	/**
	 * Primitive double, 0.0 until set.
	 */
	private double audioJitter;

	public long getAudioPacketsReceived() {
		return audioPacketsReceived;
	}

	public void setAudioPacketsReceived(long audioPacketsReceived) {
		this.audioPacketsReceived = audioPacketsReceived;
	}

	public long getAudioPacketsReceivedPerSecond() {
		return audioPacketsReceivedPerSecond;
	}

	public void setAudioPacketsReceivedPerSecond(long audioPacketsReceivedPerSecond) {
		this.audioPacketsReceivedPerSecond = audioPacketsReceivedPerSecond;
	}

	public BigInteger getAudioBytesReceived() {
		return audioBytesReceived;
	}

	public void setAudioBytesReceived(BigInteger audioBytesReceived) {
		this.audioBytesReceived = audioBytesReceived;
	}

	public BigInteger getAudioBytesReceivedPerSecond() {
		return audioBytesReceivedPerSecond;
	}

	public void setAudioBytesReceivedPerSecond(BigInteger audioBytesReceivedPerSecond) {
		this.audioBytesReceivedPerSecond = audioBytesReceivedPerSecond;
	}

	public int getAudioPacketsLost() {
		return audioPacketsLost;
	}

	public void setAudioPacketsLost(int audioPacketsLost) {
		this.audioPacketsLost = audioPacketsLost;
	}

	public double getAudioJitter() {
		return audioJitter;
	}

	public void setAudioJitter(double audioJitter) {
		this.audioJitter = audioJitter;
	}
}
