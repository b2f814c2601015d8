package io.meltedor.statistic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatsCollectorTest {

	/** Refused at the limit (a limit of 0 is always reached), taken under it (101 is never reached) */
	@Test
	void enoughResourceAgainstLimits() {
		StatsCollector stats = new StatsCollector();
		stats.setCpuLimit(101);
		stats.setMemoryLimit(0);
		// Either limit being reached refuses the resource: a CPU limit of 101 does not make up for
		// a memory limit of 0.
		assertFalse(stats.enoughResource());
		stats.setMemoryLimit(101);
		assertTrue(stats.enoughResource());
		stats.setCpuLimit(0);
		assertFalse(stats.enoughResource());
	}
}
