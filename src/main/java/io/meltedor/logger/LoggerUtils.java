package io.meltedor.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

import io.meltedor.analytic.model.AnalyticEvent;

/**
 * Writes analytic events as one JSON line each to the "analytic" logger, which a log shipper can collect
 */
public class LoggerUtils {

	private static final Logger analyticLogger = LoggerFactory.getLogger("analytic");

	private static final Gson gson = new Gson();

	private LoggerUtils() {
	}

	public static void logAnalyticsFromServer(AnalyticEvent event) {
		// Gson without pretty printing writes the whole event on a single line, so one event stays
		// one log line.
		analyticLogger.info(gson.toJson(event));
	}
}
