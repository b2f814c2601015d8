package io.meltedor.datastore.db.types;

/**
 * A subscriber of a stream. A subscriber with a Base32 secret may publish or play (its type) with a
 * time-based code (TOTP); connected is true while it plays or publishes the stream.
 */
public class Subscriber {

	private String subscriberId;
	private String streamId;
	private String type;
	private String b32Secret;
	private boolean connected;

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getB32Secret() {
		return b32Secret;
	}

	public void setB32Secret(String b32Secret) {
		this.b32Secret = b32Secret;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/** "play", "publish" or "publish_play": what the subscriber may not do until blockedUntilUnitTimeStampMs */
	private String blockedType;

	private long blockedUntilUnitTimeStampMs;

	public String getBlockedType() {
		return blockedType;
	}

	public void setBlockedType(String blockedType) {
		this.blockedType = blockedType;
	}

	public long getBlockedUntilUnitTimeStampMs() {
		return blockedUntilUnitTimeStampMs;
	}

	public void setBlockedUntilUnitTimeStampMs(long blockedUntilUnitTimeStampMs) {
		this.blockedUntilUnitTimeStampMs = blockedUntilUnitTimeStampMs;
	}
}
