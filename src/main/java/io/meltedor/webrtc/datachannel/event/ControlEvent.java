/*
 * Base of the data channel events: names its stream, fixed at construction, and is Serializable.
 */
package io.meltedor.webrtc.datachannel.event;

import java.io.Serializable;

public class ControlEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String streamId;

	public ControlEvent(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}
}
