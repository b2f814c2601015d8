/*
 * Holds one track's latest sending counters plus per-second rates derived from them. Callers set
 * the cumulative values first and setTimeMs last, because setTimeMs turns the change since the
 * previous call into rates and then saves the new baselines. The loss ratio is computed on read
 * from packetsSent and packetsLost.
 */
package io.meltedor.enterprise.webrtc;

import java.math.BigInteger;

/**
 * The engine's sending statistics of one track of a player (outbound-rtp and remote-inbound-rtp)
 */
public class WebRTCTrackStats {

	private String trackId;
	private long packetsSent;
	private long packetsLost;
	private BigInteger bytesSent = BigInteger.ZERO;
	private BigInteger lastBytesSent = BigInteger.ZERO;
	private BigInteger bytesSentPerSecond = BigInteger.ZERO;
	private long lastPacketsSent;
	private long packetsSentPerSecond;
	private long lastFramesEncoded;
	private long framesEncodedPerSecond;
	private long timeMs;
	private double jitter;
	private double roundTripTime;
	private long firCount;
	private long pliCount;
	private long nackCount;
	private long framesEncoded;

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public void setPacketsSent(long packetsSent) {
		this.packetsSent = packetsSent;
	}

	public void setPacketsLost(long packetsLost) {
		this.packetsLost = packetsLost;
	}

	/**
	 * Lost packets over all the packets sent, as the remote side reports them
	 */
	public double getPacketLostRatio() {
		// With nothing sent, the ratio is 0, not NaN. For example, 5 lost of 1000 sent gives
		// 0.005.
		return packetsSent == 0 ? 0 : (double) packetsLost / packetsSent;
	}

	public void setBytesSent(BigInteger bytesSent) {
		this.bytesSent = bytesSent;
	}

	/**
	 * The time of the stats just set: the bytes sent since the previous stats give the rate
	 */
	public void setTimeMs(long timeMs) {
		// The first call (timeMs still 0) and any time that does not move forward only record
		// baselines and keep the old rates.
		if (this.timeMs > 0 && timeMs > this.timeMs) {
			long periodMs = timeMs - this.timeMs;
			// For example, bytes going from 500000 to 750000 over 2000 ms gives 250000 × 1000 /
			// 2000 = 125000 B/s. Integer division truncates.
			bytesSentPerSecond = bytesSent.subtract(lastBytesSent).multiply(BigInteger.valueOf(1000)).divide(BigInteger.valueOf(periodMs));
			packetsSentPerSecond = (packetsSent - lastPacketsSent) * 1000 / periodMs;
			framesEncodedPerSecond = (framesEncoded - lastFramesEncoded) * 1000 / periodMs;
		}
		// The baselines move even when no rate was computed, so the next period starts from these
		// values.
		lastBytesSent = bytesSent;
		lastPacketsSent = packetsSent;
		lastFramesEncoded = framesEncoded;
		this.timeMs = timeMs;
	}

	public long getTimeMs() {
		return timeMs;
	}

	public long getPacketsSent() {
		return packetsSent;
	}

	public long getPacketsSentPerSecond() {
		return packetsSentPerSecond;
	}

	public BigInteger getBytesSent() {
		return bytesSent;
	}

	public long getFramesEncoded() {
		return framesEncoded;
	}

	public long getFramesEncodedPerSecond() {
		return framesEncodedPerSecond;
	}

	public long getFirCount() {
		return firCount;
	}

	public long getPliCount() {
		return pliCount;
	}

	public long getNackCount() {
		return nackCount;
	}

	public BigInteger getBytesSentPerSecond() {
		return bytesSentPerSecond;
	}

	public double getJitter() {
		return jitter;
	}

	public void setJitter(double jitter) {
		this.jitter = jitter;
	}

	public double getRoundTripTime() {
		return roundTripTime;
	}

	public void setRoundTripTime(double roundTripTime) {
		this.roundTripTime = roundTripTime;
	}

	public void setFirCount(long firCount) {
		this.firCount = firCount;
	}

	public void setPliCount(long pliCount) {
		this.pliCount = pliCount;
	}

	public void setNackCount(long nackCount) {
		this.nackCount = nackCount;
	}

	public void setFramesEncoded(long framesEncoded) {
		this.framesEncoded = framesEncoded;
	}
}
