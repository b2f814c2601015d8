// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.util.Map;

/**
 * Has no getTimestampUs, unlike the engine's.
 */
public class RTCStatsReport {

	private final Map<String, RTCStats> stats;

	RTCStatsReport(Map<String, RTCStats> stats) {
		this.stats = stats;
	}

	public Map<String, RTCStats> getStatsMap() {
		return stats;
	}
}
