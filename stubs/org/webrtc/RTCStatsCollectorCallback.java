// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public interface RTCStatsCollectorCallback {

	void onStatsDelivered(RTCStatsReport report);
}
