package io.meltedor.datastore.db.types;

/**
 * A peer-to-peer pairing of two WebSocket clients on a stream id; on a cluster it names the node the pair is
 * served on.
 */
public class P2PConnection {

	private String streamId;

	/** The address of the node the peers are connected to */
	private String originNode;

	public P2PConnection(String streamId, String originNode) {
		this.streamId = streamId;
		this.originNode = originNode;
	}

	public String getStreamId() {
		return streamId;
	}

	public String getOriginNode() {
		return originNode;
	}
}
