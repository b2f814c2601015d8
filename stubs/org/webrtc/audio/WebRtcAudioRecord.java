// Stand-in for the native WebRTC engine's audio device module (org.webrtc.audio): only the members the code calls.
package org.webrtc.audio;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

/** The module's recording side: the code hands it encoded audio, which the engine sends on the track of that label */
public class WebRtcAudioRecord {

	private volatile BiConsumer<String, ByteBuffer> sender = (label, packet) -> { };

	public void notifyEncodedData(String trackLabel, ByteBuffer packet) {
		sender.accept(trackLabel, packet);
	}

	/** Called by the engine's peer connection that sends for this module */
	public void setSender(BiConsumer<String, ByteBuffer> sender) {
		this.sender = sender;
	}
}
