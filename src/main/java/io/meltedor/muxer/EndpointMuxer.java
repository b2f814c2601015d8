package io.meltedor.muxer;

import io.vertx.core.Vertx;

import org.red5.server.api.scope.IScope;

/**
 * Restreams to a URL (RTMP as flv, SRT/UDP as mpegts). The connection is made on a worker thread, so a slow
 * endpoint does not hold the stream; packets are written once it is open. Its listener hears how it goes.
 */
public class EndpointMuxer extends FFmpegMuxer {

	public interface IEndpointStatusListener {
		void endpointStatusUpdated(String url, String status);
	}

	public static final String STATUS_STARTED = "broadcasting";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_FINISHED = "finished";

	private final String url;
	private IEndpointStatusListener statusListener;

	public EndpointMuxer(String url, Vertx vertx) {
		// Any URL starting with "rtmp" gets flv; every other URL gets mpegts. The extension is
		// empty because no file is written.
		super(vertx, url.startsWith("rtmp") ? "flv" : "mpegts", "");
		this.url = url;
	}

	@Override
	public void init(IScope scope, String name, int resolutionHeight, String subFolder, int bitrate) {
		// This only records the stream id. No file is set, because the output is the URL.
		streamId = name;
	}

	@Override
	public String getOutputURL() {
		return url;
	}

	@Override
	public boolean prepareIO() {
		// Without Vert.x, the open runs on the caller's thread and its real result is returned.
		if (vertx == null) {
			return open();
		}
		// Returns true at once. The real outcome reaches only the status listener. false: the task
		// is not queued behind other blocking tasks.
		vertx.executeBlocking(this::open, false);
		return true;
	}

	private boolean open() {
		boolean result = super.prepareIO();
		notifyStatus(result ? STATUS_STARTED : STATUS_FAILED);
		return result;
	}

	@Override
	public void writeTrailer() {
		// an open that still waits for the endpoint gives up, else the trailer would wait for it for good
		openAborted = !isHeaderWritten();
		// The flag is set before the lock is taken: an open holds the monitor while it waits, and
		// only the flag it polls can end that wait.
		synchronized (this) {
			boolean wasOpen = isHeaderWritten();
			super.writeTrailer();
			// Finished is sent only for an output that had opened. A failed or aborted open has
			// already sent failed.
			if (wasOpen) {
				notifyStatus(STATUS_FINISHED);
			}
		}
	}

	private void notifyStatus(String status) {
		if (statusListener != null) {
			statusListener.endpointStatusUpdated(url, status);
		}
	}

	public void setStatusListener(IEndpointStatusListener statusListener) {
		this.statusListener = statusListener;
	}
}
