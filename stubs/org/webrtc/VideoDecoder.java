// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public interface VideoDecoder {

	class Settings {
		public final int numberOfCores;
		public final int width;
		public final int height;

		public Settings(int numberOfCores, int width, int height) {
			this.numberOfCores = numberOfCores;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Has no fields, unlike the engine's.
	 */
	class DecodeInfo {
	}

	interface Callback {
		void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
	}

	VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);

	VideoCodecStatus release();

	VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);

	String getImplementationName();
}
