// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public class Logging {

	public enum Severity {
		LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
	}

	private Logging() {
	}

	public static void enableLogToDebugOutput(Severity severity) {
		// the engine writes no native log here
	}
}
