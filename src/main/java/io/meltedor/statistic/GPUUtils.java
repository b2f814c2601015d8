/*
 * Lazily created singleton that queries the nvidia-smi command. The device count is read once, at
 * construction, as the number of non-blank output lines, while encoder utilization is queried anew
 * on each call. A command that cannot start, fails or hangs yields no lines, so callers see 0
 * devices or -1.
 */
package io.meltedor.statistic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NVIDIA GPUs of this machine, found by asking nvidia-smi. Without the driver (no nvidia-smi) there are none.
 */
public class GPUUtils {

	private static final Logger logger = LoggerFactory.getLogger(GPUUtils.class);

	private static GPUUtils instance;

	private final int deviceCount;

	private GPUUtils() {
		deviceCount = nvidiaSmi("--query-gpu=index", "--format=csv,noheader").size();
		logger.info("GPU device count: {}", deviceCount);
	}

	public static synchronized GPUUtils getInstance() {
		if (instance == null) {
			instance = new GPUUtils();
		}
		return instance;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	/** Encoder utilization of the GPU in percent, -1 if it cannot be read */
	public int getEncoderUtilization(int deviceIndex) {
		List<String> lines = nvidiaSmi("--id=" + deviceIndex, "--query-gpu=utilization.encoder",
				"--format=csv,noheader,nounits");
		try {
			// A line "37" gives 37; a non-numeric line gives -1, as does no output at all.
			return lines.isEmpty() ? -1 : Integer.parseInt(lines.get(0).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static List<String> nvidiaSmi(String... arguments) {
		List<String> command = new ArrayList<>();
		command.add("nvidia-smi");
		command.addAll(List.of(arguments));
		List<String> lines = new ArrayList<>();
		try {
			// Error output is merged into the same stream, so the single reader drains both.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isBlank()) {
						lines.add(line);
					}
				}
			}
			// The wait starts only after all output is read; a process still running 10 s later is
			// destroyed and its lines discarded, as are the lines of a non-zero exit.
			if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
				process.destroy();
				lines.clear();
			}
		} catch (IOException e) {
			logger.debug("nvidia-smi is not available: {}", e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}
