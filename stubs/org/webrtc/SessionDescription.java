// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

public class SessionDescription {

	/**
	 * Has no PRANSWER, unlike the engine.
	 */
	public enum Type {
		OFFER, ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
