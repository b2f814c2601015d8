/*
 * Implementations receive input as an array slice given by offset and length.
 */
package io.meltedor.servlet.cmafutils;

public interface IParser {

	void parse(byte[] data, int offset, int length);
}
