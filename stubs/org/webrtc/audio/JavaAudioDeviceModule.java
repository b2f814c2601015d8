// Stand-in for the native WebRTC engine's audio device module (org.webrtc.audio): only the members the code calls.
package org.webrtc.audio;

import io.meltedor.webrtc.api.IAudioRecordListener;
import io.meltedor.webrtc.api.IAudioTrackListener;

/**
 * Reports each start and stop of recording and playout once to the listeners given to its builder;
 * release reports nothing unless start came first.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {

	public interface AudioRecordErrorCallback {
		void onWebRtcAudioRecordError(String errorMessage);
	}

	public interface AudioTrackErrorCallback {
		void onWebRtcAudioTrackError(String errorMessage);
	}

	public static class Builder {
		private IAudioRecordListener audioRecordListener;
		private IAudioTrackListener audioTrackListener;

		/**
		 * This stub ignores the hardware effect and error callback settings, which the real
		 * builder keeps.
		 */
		public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
			return this;
		}

		public Builder setUseHardwareNoiseSuppressor(boolean use) {
			return this;
		}

		public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
			return this;
		}

		public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
			return this;
		}

		public Builder setAudioRecordListener(IAudioRecordListener audioRecordListener) {
			this.audioRecordListener = audioRecordListener;
			return this;
		}

		public Builder setAudioTrackListener(IAudioTrackListener audioTrackListener) {
			this.audioTrackListener = audioTrackListener;
			return this;
		}

		public JavaAudioDeviceModule createAudioDeviceModule() {
			return new JavaAudioDeviceModule(audioRecordListener, audioTrackListener);
		}
	}

	private final IAudioRecordListener audioRecordListener;
	private final IAudioTrackListener audioTrackListener;
	private final WebRtcAudioRecord audioRecord = new WebRtcAudioRecord();
	private final WebRtcAudioTrack audioTrack = new WebRtcAudioTrack();
	private boolean recording;
	private boolean playing;

	private JavaAudioDeviceModule(IAudioRecordListener audioRecordListener, IAudioTrackListener audioTrackListener) {
		this.audioRecordListener = audioRecordListener;
		this.audioTrackListener = audioTrackListener;
	}

	/** The engine passes an Android context here; there is none */
	public static Builder builder(Object context) {
		return new Builder();
	}

	public WebRtcAudioRecord getAudioRecord() {
		return audioRecord;
	}

	public WebRtcAudioTrack getAudioTrack() {
		return audioTrack;
	}

	/** The engine starts recording (sending) and playout when the connection is up */
	public synchronized void start() {
		if (audioRecordListener != null && !recording) {
			recording = true;
			audioRecordListener.audioRecordStarted();
		}
		if (audioTrackListener != null && !playing) {
			playing = true;
			audioTrackListener.playoutStarted();
		}
	}

	@Override
	public synchronized void release() {
		if (recording) {
			recording = false;
			audioRecordListener.audioRecordStoppped();
		}
		if (playing) {
			playing = false;
			audioTrackListener.playoutStopped();
		}
	}
}
