/*
 * An analytic event named "playerStats" for one subscriber of a stream. Its time is fixed when it
 * is constructed. The subscriber id and byte total stay null and 0 until the setters fill them.
 */
package io.meltedor.analytic.model;

/**
 * Bytes sent to one player of a stream
 */
public class PlayerStatsEvent extends AnalyticEvent {

	private String subscriberId;
	private long totalBytesTransferred;

	public PlayerStatsEvent() {
		super("playerStats");
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}

	public void setTotalBytesTransferred(long totalBytesTransferred) {
		this.totalBytesTransferred = totalBytesTransferred;
	}
}
