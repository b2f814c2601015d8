// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {

	public final String name;
	public final Map<String, String> params;

	public VideoCodecInfo(String name, Map<String, String> params) {
		this.name = name;
		this.params = params;
	}
}
