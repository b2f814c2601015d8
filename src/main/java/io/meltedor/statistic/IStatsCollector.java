package io.meltedor.statistic;

/**
 * What the signalling asks of the server's statistics
 */
public interface IStatsCollector {

	/**
	 * @return false when the CPU or memory use is at its limit or over it: no new publisher or player is taken
	 */
	boolean enoughResource();
}
