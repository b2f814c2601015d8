// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

/** The engine's own decoders; players only send, so nothing is decoded here */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {

	public VideoDecoder createDecoder(VideoCodecInfo info) {
		return null;
	}

	/**
	 * Lists nothing, unlike the engine's, which lists at least VP8.
	 */
	public VideoCodecInfo[] getSupportedCodecs() {
		return new VideoCodecInfo[0];
	}
}
