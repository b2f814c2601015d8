// Stand-in for the native WebRTC engine's H.264 NAL unit index (org.webrtc.NaluIndex).
package org.webrtc;

public class NaluIndex {
	public final int startOffset;
	public final int payloadStartOffset;
	public final int payloadSize;

	public NaluIndex(int startOffset, int payloadStartOffset, int payloadSize) {
		this.startOffset = startOffset;
		this.payloadStartOffset = payloadStartOffset;
		this.payloadSize = payloadSize;
	}
}
