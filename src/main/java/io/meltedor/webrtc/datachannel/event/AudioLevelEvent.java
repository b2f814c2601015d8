/*
 * A ControlEvent carrying one stream's audio level as an int, zero until setAudioLevel is called.
 */
package io.meltedor.webrtc.datachannel.event;

public class AudioLevelEvent extends ControlEvent {

	private int audioLevel;

	public AudioLevelEvent(String streamId) {
		super(streamId);
	}

	public int getAudioLevel() {
		return audioLevel;
	}

	public void setAudioLevel(int audioLevel) {
		this.audioLevel = audioLevel;
	}
}
