// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builds a factory whose builder fills that one object in place and hands it back, and makes
 * tracks and connections that carry no media.
 */
public class PeerConnectionFactory {

	public static class InitializationOptions {

		public static class Builder {
			public Builder setFieldTrials(String fieldTrials) {
				return this;
			}

			public InitializationOptions createInitializationOptions() {
				return new InitializationOptions();
			}
		}

		public static Builder builder() {
			return new Builder();
		}
	}

	public static class Options {
		public boolean disableNetworkMonitor;
		public int networkIgnoreMask;
	}

	public static class Builder {
		private final PeerConnectionFactory factory = new PeerConnectionFactory();

		public Builder setOptions(Options options) {
			return this;
		}

		public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
			factory.audioDeviceModule = audioDeviceModule;
			return this;
		}

		public Builder setAudioDecoderFactoryFactory(AudioDecoderFactoryFactory audioDecoderFactoryFactory) {
			factory.audioDecoderFactoryFactory = audioDecoderFactoryFactory;
			return this;
		}

		public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
			factory.videoEncoderFactory = videoEncoderFactory;
			return this;
		}

		public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
			factory.videoDecoderFactory = videoDecoderFactory;
			return this;
		}

		public PeerConnectionFactory createPeerConnectionFactory() {
			return factory;
		}
	}

	AudioDeviceModule audioDeviceModule;
	AudioDecoderFactoryFactory audioDecoderFactoryFactory;
	VideoEncoderFactory videoEncoderFactory;
	VideoDecoderFactory videoDecoderFactory;

	/**
	 * The real initialize loads the native library and applies field trials; this stub loads
	 * nothing.
	 */
	public static void initialize(InitializationOptions options) {
		// nothing to load natively
	}

	public static Builder builder() {
		return new Builder();
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
		return new PeerConnection(this, observer);
	}

	public VideoSource createVideoSource(boolean isScreencast) {
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	JavaAudioDeviceModule getJavaAudioDeviceModule() {
		return audioDeviceModule instanceof JavaAudioDeviceModule adm ? adm : null;
	}

	public void dispose() {
		// the peer connections release what they hold
	}
}
