package io.meltedor;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * Figures of the machine the server runs on.
 */
public class SystemUtils {

	/** 1 on Linux, 0 on macOS, 2 on other systems */
	public static final int OS_TYPE = osType(System.getProperty("os.name", "").toLowerCase());

	/**
	 * The cast needs the com.sun.management bean; if the platform bean does not implement it,
	 * class loading fails.
	 */
	private static final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	private SystemUtils() {
	}

	private static int osType(String osName) {
		if (osName.contains("linux")) {
			return 1;
		}
		// "linux" is checked first; any name without "linux" or "mac" is 2.
		return osName.contains("mac") ? 0 : 2;
	}

	public static long osTotalPhysicalMemory() {
		return osBean.getTotalMemorySize();
	}

	public static long osAvailableMemory() {
		return osBean.getFreeMemorySize();
	}

	/**
	 * @return the system's CPU load in percent
	 */
	public static int getSystemCpuLoad() {
		// getCpuLoad is negative when the load is not available, which is clamped to 0. Example:
		// 0.374 gives 37.
		return (int) Math.round(Math.max(0, osBean.getCpuLoad()) * 100);
	}

	/**
	 * Bytes in the unit ("KB", "MB" or "GB"), with the unit appended if showUnit
	 */
	public static String convertByteSize(long bytes, String unit, boolean showUnit) {
		int shift = switch (unit) {
			case "KB" -> 10;
			case "MB" -> 20;
			case "GB" -> 30;
			default -> 0;
		};
		// Each unit shifts 10 more bits and truncates. Example: 1,572,864 bytes in "MB" gives
		// "1MB". An unknown unit shifts 0, giving whole bytes with that unit text appended.
		return (bytes >> shift) + (showUnit ? unit : "");
	}
}
