/*
 * Holds one report of a publisher's figures as an analytic event named "publishStats". The base
 * class stamps the time at construction and carries the app and stream id. Every other field is a
 * plain value set one by one through its setter, so a field left unset reads as 0, 0.0 or null. No
 * setter checks a range or derives one field from another. Whoever builds the event must supply
 * each figure it wants reported.
 */
package io.meltedor.analytic.model;

/**
 * What a publisher sent and how the server kept up with it, every stats period
 */
public class PublishStatsEvent extends AnalyticEvent {

	private long totalByteReceived;
	private long durationMs;
	/**
	 * The duration and byte counters are long, so totals beyond the int range fit.
	 */
	private long byteTransferred;
	/**
	 * Queue sizes and dropped-frame count are int, while the ingestion drop count is long.
	 */
	private int encodingQueueSize;
	private int droppedFrameCountInEncoding;
	private long droppedPacketCountInIngestion;
	private int inputQueueSize;
	private int roundTripTimeMs;
	/**
	 * The only fractional field; it is stored as given, with no bound to 0..1 enforced here.
	 */
	private double packetLostRatio;
	private int packetsLost;
	private int jitterMs;
	private int width;
	private int height;
	/**
	 * Remote address and user agent are free strings kept as given; null until set.
	 */
	private String remoteIp;
	private String userAgent;

	/**
	 * The event name is fixed here, and timeMs is taken now, not when the fields are set later.
	 */
	public PublishStatsEvent() {
		super("publishStats");
	}

	public long getTotalByteReceived() {
		return totalByteReceived;
	}

	public void setTotalByteReceived(long totalByteReceived) {
		this.totalByteReceived = totalByteReceived;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public long getByteTransferred() {
		return byteTransferred;
	}

	public void setByteTransferred(long byteTransferred) {
		this.byteTransferred = byteTransferred;
	}

	public int getEncodingQueueSize() {
		return encodingQueueSize;
	}

	public void setEncodingQueueSize(int encodingQueueSize) {
		this.encodingQueueSize = encodingQueueSize;
	}

	public int getDroppedFrameCountInEncoding() {
		return droppedFrameCountInEncoding;
	}

	public void setDroppedFrameCountInEncoding(int droppedFrameCountInEncoding) {
		this.droppedFrameCountInEncoding = droppedFrameCountInEncoding;
	}

	public long getDroppedPacketCountInIngestion() {
		return droppedPacketCountInIngestion;
	}

	public void setDroppedPacketCountInIngestion(long droppedPacketCountInIngestion) {
		this.droppedPacketCountInIngestion = droppedPacketCountInIngestion;
	}

	public int getInputQueueSize() {
		return inputQueueSize;
	}

	public void setInputQueueSize(int inputQueueSize) {
		this.inputQueueSize = inputQueueSize;
	}

	public int getRoundTripTimeMs() {
		return roundTripTimeMs;
	}

	public void setRoundTripTimeMs(int roundTripTimeMs) {
		this.roundTripTimeMs = roundTripTimeMs;
	}

	public double getPacketLostRatio() {
		return packetLostRatio;
	}

	public void setPacketLostRatio(double packetLostRatio) {
		this.packetLostRatio = packetLostRatio;
	}

	public int getPacketsLost() {
		return packetsLost;
	}

	public void setPacketsLost(int packetsLost) {
		this.packetsLost = packetsLost;
	}

	public int getJitterMs() {
		return jitterMs;
	}

	public void setJitterMs(int jitterMs) {
		this.jitterMs = jitterMs;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
