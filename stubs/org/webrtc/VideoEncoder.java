// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public interface VideoEncoder {

	class Settings {
		public final int width;
		public final int height;
		/** the engine's first bandwidth estimate, kbps */
		public final int startBitrate;

		public Settings(int width, int height, int startBitrate) {
			this.width = width;
			this.height = height;
			this.startBitrate = startBitrate;
		}
	}

	/** The bitrate the engine allots to the encoder, bps: its bandwidth estimate */
	class BitrateAllocation {
		/** by spatial, then temporal layer */
		public final int[][] bitratesBbs;

		public BitrateAllocation(int[][] bitratesBbs) {
			this.bitratesBbs = bitratesBbs;
		}

		public int getSum() {
			int sum = 0;
			for (int[] spatialLayer : bitratesBbs) {
				for (int bitrate : spatialLayer) {
					sum += bitrate;
				}
			}
			return sum;
		}
	}

	/** The engine takes each encoded frame through this callback and sends it */
	interface Callback {
		/**
		 * The engine's callback also takes a CodecSpecificInfo.
		 */
		void onEncodedFrame(EncodedImage frame);
	}

	VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);

	VideoCodecStatus release();

	/** The engine's new bandwidth estimate */
	VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);
}
