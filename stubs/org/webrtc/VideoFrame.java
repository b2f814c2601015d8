// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public class VideoFrame {

	/**
	 * Lacks toI420 and cropAndScale, unlike the engine's.
	 */
	public interface Buffer {
		int getWidth();

		int getHeight();

		void retain();

		void release();
	}

	private final Buffer buffer;
	private final int rotation;
	private final long timestampNs;

	public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
		this.buffer = buffer;
		this.rotation = rotation;
		this.timestampNs = timestampNs;
	}

	public Buffer getBuffer() {
		return buffer;
	}

	public int getRotation() {
		return rotation;
	}

	public long getTimestampNs() {
		return timestampNs;
	}

	public void retain() {
		buffer.retain();
	}

	public void release() {
		buffer.release();
	}
}
