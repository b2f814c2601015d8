/*
 * Carries a publisher's key frame figures as an analytic event named "keyFrameStats". The base
 * class stamps the time at construction. App, stream id and both counts are filled in afterwards
 * through setters and read 0 or null until then.
 */
package io.meltedor.analytic.model;

/**
 * Key frames a publisher sent in the last minute
 */
public class KeyFrameStatsEvent extends AnalyticEvent {

	private int keyFramesInLastMinute;
	private int keyFrameIntervalMs;

	public KeyFrameStatsEvent() {
		super("keyFrameStats");
	}

	public int getKeyFramesInLastMinute() {
		return keyFramesInLastMinute;
	}

	public void setKeyFramesInLastMinute(int keyFramesInLastMinute) {
		this.keyFramesInLastMinute = keyFramesInLastMinute;
	}

	public int getKeyFrameIntervalMs() {
		return keyFrameIntervalMs;
	}

	public void setKeyFrameIntervalMs(int keyFrameIntervalMs) {
		this.keyFrameIntervalMs = keyFrameIntervalMs;
	}
}
