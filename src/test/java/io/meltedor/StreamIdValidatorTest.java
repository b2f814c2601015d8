/*
 * Checks isStreamIdValid. Null, empty and ids made only of letters, digits, underscores, hyphens
 * and dots pass, while a path climb, a space or angle brackets fail.
 */
package io.meltedor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StreamIdValidatorTest {

	@Test
	void acceptsMissingIdsAndFileSafeNamesOnly() {
		assertTrue(StreamIdValidator.isStreamIdValid(null));
		assertTrue(StreamIdValidator.isStreamIdValid(""));
		assertTrue(StreamIdValidator.isStreamIdValid("Room_1-stream.2"));

		assertFalse(StreamIdValidator.isStreamIdValid("../stream"));
		assertFalse(StreamIdValidator.isStreamIdValid("my stream"));
		assertFalse(StreamIdValidator.isStreamIdValid("<script>"));
	}
}
