package org.webrtc;

import java.nio.ByteBuffer;

/** For the tests: what the engine does with an Opus packet from the publisher's peer, through the listener the code registered */
public class RemotePeer {

	/**
	 * Throws NullPointerException unless the code under test enabled the custom decoder and set a
	 * listener first.
	 */
	public static void sendOpus(PeerConnectionFactory factory, byte[] packet, long timestamp) {
		((BuiltinAudioDecoderFactoryFactory) factory.audioDecoderFactoryFactory).getAudioPacketListener()
				.onAudioPacket(ByteBuffer.wrap(packet), timestamp, 30, true, true);
	}
}
