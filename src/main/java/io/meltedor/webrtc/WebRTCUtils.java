package io.meltedor.webrtc;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebRTCUtils {

	private static final Logger logger = LoggerFactory.getLogger(WebRTCUtils.class);

	private WebRTCUtils() {
	}

	/**
	 * An SDP can be given to the engine if each media line lists payload types and every dynamic one
	 * (96 and above) is described by an a=rtpmap line
	 */
	public static boolean validateSdpMediaPayloads(String sdp) {
		// Accepts both LF and CRLF line endings.
		String[] lines = sdp.split("\r?\n");
		for (String line : lines) {
			if (!line.startsWith("m=")) {
				continue;
			}
			// The fields are media, port, protocol, then the payload types: "m=video 9
			// UDP/TLS/RTP/SAVPF 96 97" lists 96 and 97.
			String[] fields = line.trim().split(" ");
			if (fields.length < 4) {
				logger.warn("SDP media line has no payload types: {}", line);
				return false;
			}
			for (String payload : Arrays.copyOfRange(fields, 3, fields.length)) {
				// Static payload types below 96 and non-numeric formats need no rtpmap.
				boolean dynamic = payload.matches("\\d+") && Integer.parseInt(payload) >= 96;
				// Searches the whole SDP, not only this media section. The trailing space keeps
				// "a=rtpmap:960 " from matching payload 96.
				if (dynamic && Arrays.stream(lines).noneMatch(l -> l.startsWith("a=rtpmap:" + payload + " "))) {
					logger.warn("SDP payload type {} has no rtpmap in media line: {}", payload, line);
					return false;
				}
			}
		}
		return true;
	}
}
