package io.meltedor.webrtc.api;

/**
 * Told when the audio device module starts and stops sending the audio that the code hands it
 */
public interface IAudioRecordListener {

	/**
	 * Called when the module starts taking the audio handed to it.
	 */
	void audioRecordStarted();

	void audioRecordStoppped();
}
