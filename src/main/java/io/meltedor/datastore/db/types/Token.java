package io.meltedor.datastore.db.types;

/**
 * A one-stream (or one-room) access token kept in the data store. The type is "play" or "publish";
 * the expire date is in Unix seconds.
 */
public class Token {

	private String tokenId;
	private String streamId;
	private String type;
	private String roomId;
	private long expireDate;

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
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

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
}
