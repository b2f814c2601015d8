package io.meltedor.webrtc.api;

/**
 * Told when the audio device module starts and stops playing out the received audio
 */
public interface IAudioTrackListener {

	/**
	 * Called when playout of the received audio begins.
	 */
	void playoutStarted();

	void playoutStopped();
}
