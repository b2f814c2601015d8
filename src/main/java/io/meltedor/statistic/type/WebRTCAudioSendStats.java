/*
 * Mutable bean filled through setters, with a getter only for audioBytesSent; it computes nothing
 * from the values it holds.
 */
package io.meltedor.statistic.type;

import java.math.BigInteger;

/**
 * The audio a player is sent: counts from the engine's statistics of the player's first audio track
 */
public class WebRTCAudioSendStats {

	private long audioPacketsSent;
	private long audioPacketsSentPerSecond;
	/**
	 * Starts at BigInteger.ZERO, so getAudioBytesSent returns 0 until a value is set.
	 */
	private BigInteger audioBytesSent = BigInteger.ZERO;
	private BigInteger audioBytesSentPerSecond = BigInteger.ZERO;
	/**
	 * Caller-supplied stamp stored as given; nothing here sets or checks it.
	 */
	private long timeMs;

	public void setAudioPacketsSent(long audioPacketsSent) {
		this.audioPacketsSent = audioPacketsSent;
	}

	public void setAudioPacketsSentPerSecond(long audioPacketsSentPerSecond) {
		this.audioPacketsSentPerSecond = audioPacketsSentPerSecond;
	}

	public BigInteger getAudioBytesSent() {
		return audioBytesSent;
	}

	public void setAudioBytesSent(BigInteger audioBytesSent) {
		this.audioBytesSent = audioBytesSent;
	}

	public void setAudioBytesSentPerSecond(BigInteger audioBytesSentPerSecond) {
		this.audioBytesSentPerSecond = audioBytesSentPerSecond;
	}

	public void setTimeMs(long timeMs) {
		this.timeMs = timeMs;
	}
}
