/*
 * Holds the mutable per-subtrack settings of one player: whether video, audio and the data channel
 * reach it, whether the subtrack is registered, its role and a forced height. Each field has a
 * plain getter and setter with no synchronization or checks.
 */
package io.meltedor.enterprise.webrtc;

/**
 * What a player gets of one subtrack of a main track
 */
public class SubtrackState {

	private boolean videoEnabled;
	private boolean audioEnabled;
	/**
	 * Unlike video and audio, which the constructor sets, the data channel starts enabled and
	 * registered starts false.
	 */
	private boolean dataChannelEnabled = true;
	private boolean registered;
	/**
	 * Every subtrack has the role "default" until setRole replaces it.
	 */
	private String role = "default";
	/** the height the player forced for this subtrack, 0 if none */
	private int streamHeight;

	public SubtrackState(boolean videoEnabled, boolean audioEnabled) {
		this.videoEnabled = videoEnabled;
		this.audioEnabled = audioEnabled;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public boolean isDataChannelEnabled() {
		return dataChannelEnabled;
	}

	public void setDataChannelEnabled(boolean dataChannelEnabled) {
		this.dataChannelEnabled = dataChannelEnabled;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public int getStreamHeight() {
		return streamHeight;
	}

	public void setStreamHeight(int streamHeight) {
		this.streamHeight = streamHeight;
	}
}
