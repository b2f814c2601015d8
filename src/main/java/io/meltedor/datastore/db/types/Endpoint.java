package io.meltedor.datastore.db.types;

/**
 * Where a broadcast is restreamed to (e.g. an RTMP URL)
 */
public class Endpoint {

	private String endpointUrl;

	public Endpoint() {
	}

	public Endpoint(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}
}
