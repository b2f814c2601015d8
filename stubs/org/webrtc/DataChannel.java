// Stand-in for the native WebRTC engine's data channel (org.webrtc.DataChannel): only the members the code calls.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

	public static class Buffer {
		public final ByteBuffer data;
		public final boolean binary;

		public Buffer(ByteBuffer data, boolean binary) {
			this.data = data;
			this.binary = binary;
		}
	}
}
