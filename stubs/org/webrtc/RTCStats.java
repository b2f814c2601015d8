// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.util.Map;

/**
 * Has no getId, unlike the engine's.
 */
public class RTCStats {

	private final long timestampUs;
	private final String type;
	private final Map<String, Object> members;

	RTCStats(long timestampUs, String type, Map<String, Object> members) {
		this.timestampUs = timestampUs;
		this.type = type;
		this.members = members;
	}

	public double getTimestampUs() {
		return timestampUs;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getMembers() {
		return members;
	}
}
