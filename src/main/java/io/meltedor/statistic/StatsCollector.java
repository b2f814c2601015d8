package io.meltedor.statistic;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * The server's statistics (bean "statsCollector").
 */
public class StatsCollector implements IStatsCollector {

	private static Logger logger = LoggerFactory.getLogger(StatsCollector.class);

	/**
	 * This file exists on Linux only; elsewhere the MXBean's memory values are used.
	 */
	private static final Path MEMINFO = Path.of("/proc/meminfo");

	/** No data store reports its query times, so the average stays 0 */
	private long dbQueryAverageTimeMs;

	/** The CPU use (percent of all cores) at which no new stream or player is taken */
	private int cpuLimit = 75;

	/** The memory use (percent of the system's memory) at which no new stream or player is taken */
	private int memoryLimit = 75;

	private final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	public long getDBQueryAverageTimeMs() {
		return dbQueryAverageTimeMs;
	}

	@Override
	public boolean enoughResource() {
		int cpu = getCpuLoad();
		int memory = getMemoryLoad();
		// The limits are inclusive: CPU at 75% with a limit of 75 already refuses new publishers
		// and players.
		if (cpu >= cpuLimit || memory >= memoryLimit) {
			logger.warn("Not enough resource: CPU use {}% (limit {}%), memory use {}% (limit {}%)", cpu, cpuLimit, memory, memoryLimit);
			return false;
		}
		return true;
	}

	/**
	 * @return the system's recent CPU use in percent (0 if the system does not tell)
	 */
	public int getCpuLoad() {
		// getCpuLoad is negative when the system does not know, and that is clamped to 0. A load
		// of 0.423 gives 42.
		return (int) Math.round(Math.max(0, osBean.getCpuLoad()) * 100);
	}

	/**
	 * @return the system's memory in use in percent: what is not available to new programs
	 * (MemAvailable of /proc/meminfo where there is one, else the free memory)
	 */
	public int getMemoryLoad() {
		long total = osBean.getTotalMemorySize();
		long available = osBean.getFreeMemorySize();
		// MemAvailable includes memory the kernel can reclaim, so it is usually more than the free
		// memory, and the load comes out lower.
		if (Files.isReadable(MEMINFO)) {
			try {
				List<String> lines = Files.readAllLines(MEMINFO);
				total = meminfoBytes(lines, "MemTotal:", total);
				available = meminfoBytes(lines, "MemAvailable:", available);
			}
			catch (IOException e) {
				logger.debug("{} is not read: {}", MEMINFO, e.getMessage());
			}
		}
		// For example, a total of 16 GiB with 4 GiB available gives 75. A total of 0 or less gives
		// 0 rather than dividing by zero.
		return total <= 0 ? 0 : (int) Math.round((total - available) * 100.0 / total);
	}

	private static long meminfoBytes(List<String> lines, String key, long otherwise) {
		for (String line : lines) {
			if (line.startsWith(key)) {
				// /proc/meminfo gives kB. "MemTotal:  16384000 kB" gives 16384000 * 1024 =
				// 16777216000 bytes.
				return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]) * 1024;
			}
		}
		// When the key is missing, the MXBean's value is kept.
		return otherwise;
	}

	public void setCpuLimit(int cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public void setMemoryLimit(int memoryLimit) {
		this.memoryLimit = memoryLimit;
	}
}
