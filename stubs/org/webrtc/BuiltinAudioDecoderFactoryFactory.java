// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * With a custom decoder, the engine hands each received Opus packet to the listener instead of decoding it.
 */
public class BuiltinAudioDecoderFactoryFactory implements AudioDecoderFactoryFactory {

	public interface AudioPacketListener {
		void onAudioPacket(ByteBuffer data, long timestamp, int audioLevel, boolean voiceActivity, boolean hasAudioLevel);
	}

	private boolean customDecoder;
	private AudioPacketListener audioPacketListener;

	public void setCustomDecoder(boolean customDecoder) {
		this.customDecoder = customDecoder;
	}

	public void setAudioPacketListener(AudioPacketListener audioPacketListener) {
		this.audioPacketListener = audioPacketListener;
	}

	/** the listener the engine hands each received Opus packet to */
	public AudioPacketListener getAudioPacketListener() {
		return customDecoder ? audioPacketListener : null;
	}
}
