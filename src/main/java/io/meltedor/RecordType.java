package io.meltedor;

/**
 * The container a recording is written in
 */
public enum RecordType {
	/**
	 * The ordinal of each constant follows this order, so reordering the constants changes their
	 * ordinal() values.
	 */
	MP4, WEBM
}
