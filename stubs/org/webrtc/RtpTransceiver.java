// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public class RtpTransceiver {

	public enum RtpTransceiverDirection {
		SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE
	}

	final MediaStreamTrack track;
	final String kind;
	private final String mid;
	private final RtpSender sender;
	RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;
	boolean stopped;
	/** what was sent through this transceiver, for the stats */
	long packetsSent;
	long bytesSent;
	long framesEncoded;

	RtpTransceiver(MediaStreamTrack track, String kind, String mid) {
		this.track = track;
		this.kind = kind;
		this.mid = mid;
		this.sender = new RtpSender(track.id());
	}

	public RtpSender getSender() {
		return sender;
	}

	public String getMid() {
		return mid;
	}

	public boolean setDirection(RtpTransceiverDirection direction) {
		this.direction = direction;
		return true;
	}

	public void stop() {
		stopped = true;
		direction = RtpTransceiverDirection.INACTIVE;
	}

	synchronized void countSent(int bytes, boolean frame) {
		// Packets are estimated here, not counted as the engine does: 2500 bytes count as 3.
		packetsSent += Math.max(1, (bytes + 1199) / 1200);
		bytesSent += bytes;
		if (frame) {
			framesEncoded++;
		}
	}
}
