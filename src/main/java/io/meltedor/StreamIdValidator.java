package io.meltedor;

import java.util.regex.Pattern;

/**
 * Checks the stream ids that clients send. A stream id names files (recordings, HLS) and URL paths, so it may
 * hold only letters, digits, '_', '-' and '.'. A missing (null or empty) id is valid: commands that need one
 * check for it themselves.
 */
public class StreamIdValidator {

	/**
	 * The '*' lets the empty string match, and the hyphen is escaped so it is literal rather than
	 * a range.
	 */
	private static final Pattern VALID_STREAM_ID = Pattern.compile("[a-zA-Z0-9_.\\-]*");

	private StreamIdValidator() {
	}

	public static boolean isStreamIdValid(String streamId) {
		return streamId == null || VALID_STREAM_ID.matcher(streamId).matches();
	}
}
