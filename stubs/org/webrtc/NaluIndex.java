// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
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
