package io.meltedor.servlet.cmafutils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Splits a byte stream of an MP4/CMAF file into its top-level atoms (4-byte size, 4-byte type, payload)
 * and hands each complete atom on.
 */
public class AtomParser implements IParser {

	private final Consumer<byte[]> atomListener;

	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public AtomParser(Consumer<byte[]> atomListener) {
		this.atomListener = atomListener;
	}

	@Override
	public void parse(byte[] data, int offset, int length) {
		pending.write(data, offset, length);
		byte[] bytes = pending.toByteArray();
		int position = 0;
		while (bytes.length - position >= 8) {
			// The size is read as an unsigned 32-bit value. For example, bytes 00 00 00 18 give a
			// 24-byte atom, counting its 8-byte header.
			long size = ByteBuffer.wrap(bytes, position, 4).getInt() & 0xFFFFFFFFL;
			// A size below 8, such as 0 or 1, stops splitting, and those bytes stay pending.
			if (size < 8 || bytes.length - position < size) {
				break;
			}
			byte[] atom = new byte[(int) size];
			System.arraycopy(bytes, position, atom, 0, atom.length);
			atomListener.accept(atom);
			position += atom.length;
		}
		// Only the bytes of the unfinished atom are carried over. From 30 bytes holding one
		// 24-byte atom, 24 are handed on and 6 are kept.
		pending = new ByteArrayOutputStream();
		pending.write(bytes, position, bytes.length - position);
	}

	/**
	 * For files that are not split into atoms
	 */
	public static class MockAtomParser implements IParser {
		@Override
		public void parse(byte[] data, int offset, int length) {
			// nothing to split
		}
	}
}
