package io.meltedor.muxer;

import io.vertx.core.Vertx;

/**
 * A recording of the stream into a file (mp4 or webm) under the stream's folder; an existing recording is kept
 * and the new one gets a numbered name.
 */
public class RecordMuxer extends FFmpegMuxer {

	public RecordMuxer(Vertx vertx, String format, String extension) {
		super(vertx, format, extension);
	}

	@Override
	public void init(org.red5.server.api.scope.IScope scope, String name, int resolutionHeight, String subFolder, int bitrate) {
		// E.g. s1 at 720 gives s1_720p, and a height of 0 or less keeps s1. Overwrite is off, so
		// an existing recording is kept.
		init(scope, name + (resolutionHeight > 0 ? "_" + resolutionHeight + "p" : ""), resolutionHeight, false, subFolder, bitrate);
	}
}
