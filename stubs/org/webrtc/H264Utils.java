// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class H264Utils {

	private H264Utils() {
	}

	/** The fmtp parameters of H.264: constrained high when asked, else constrained baseline */
	public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
		Map<String, String> params = new HashMap<>();
		params.put("level-asymmetry-allowed", "1");
		params.put("packetization-mode", "1");
		params.put("profile-level-id", isHighProfile ? "640c1f" : "42e01f");
		return params;
	}
}
