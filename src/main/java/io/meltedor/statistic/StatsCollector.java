package io.meltedor.statistic;

/**
 * The server's statistics (bean "statsCollector").
 */
public class StatsCollector {

	/** No data store in the build reports its query times yet, so the average stays 0 */
	private long dbQueryAverageTimeMs;

	public long getDBQueryAverageTimeMs() {
		return dbQueryAverageTimeMs;
	}
}
