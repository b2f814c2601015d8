package io.meltedor.analytic.model;

/**
 * An event the server logs for analytics: what happened, in which application and stream, and when
 */
public abstract class AnalyticEvent {

	private final String event;
	/**
	 * Taken when the event object is created, not when it is logged.
	 */
	private final long timeMs = System.currentTimeMillis();
	private String app;
	private String streamId;

	/**
	 * Each subclass passes its fixed event name; app and stream id stay null until set.
	 */
	protected AnalyticEvent(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public long getTimeMs() {
		return timeMs;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}
}
