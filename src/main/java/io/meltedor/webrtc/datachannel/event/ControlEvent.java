package io.meltedor.webrtc.datachannel.event;

public class ControlEvent {

	private String streamId;

	public ControlEvent(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}
}
