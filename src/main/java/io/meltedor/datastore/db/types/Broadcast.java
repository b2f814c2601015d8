package io.meltedor.datastore.db.types;

/**
 * A stream the application knows; on a cluster it names the node it is published on.
 */
public class Broadcast {

	private String streamId;

	/** "broadcasting" while it is published */
	private String status;

	/** The address of the node the stream is published on */
	private String originAdress;

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOriginAdress() {
		return originAdress;
	}

	public void setOriginAdress(String originAdress) {
		this.originAdress = originAdress;
	}
}
