// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.nio.ByteBuffer;

public class EncodedImage {

	public enum FrameType {
		EmptyFrame, VideoFrameKey, VideoFrameDelta
	}

	public final ByteBuffer buffer;
	public final int encodedWidth;
	public final int encodedHeight;
	public final long captureTimeMs;
	public final long captureTimeNs;
	public final FrameType frameType;
	public final int rotation;

	public EncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs, FrameType frameType, int rotation) {
		this.buffer = buffer;
		this.encodedWidth = encodedWidth;
		this.encodedHeight = encodedHeight;
		this.captureTimeNs = captureTimeNs;
		this.captureTimeMs = captureTimeNs / 1000000;
		this.frameType = frameType;
		this.rotation = rotation;
	}
}
