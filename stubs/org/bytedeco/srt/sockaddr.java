// Stand-in for the libsrt binding's sockaddr (org.bytedeco.srt has no published preset): a struct sockaddr of 16 bytes
// in native memory, with the members SRTAdaptor calls.
package org.bytedeco.srt;

import org.bytedeco.javacpp.BytePointer;

public class sockaddr {

	private static final int SIZE = 16;

	final BytePointer memory = new BytePointer(SIZE);

	public sockaddr() {
		memory.zero();
	}

	/** sa_family, a 16-bit value in the machine's byte order (little endian on x86_64 and arm64) */
	public sockaddr sa_family(byte family) {
		memory.put(0, family).put(1, (byte) 0);
		return this;
	}

	public sockaddr sa_data(int index, byte value) {
		memory.put(2L + index, value);
		return this;
	}

	public BytePointer sa_data() {
		return new BytePointer(memory).position(2);
	}

	public int sizeof() {
		return SIZE;
	}
}
