package io.meltedor.muxer;

import io.vertx.core.Vertx;

/**
 * MP4 recording; the index is moved to the start of the file when it is finished
 */
public class Mp4Muxer extends RecordMuxer {

	public Mp4Muxer(Vertx vertx) {
		// The extension carries its dot, as Muxer expects.
		super(vertx, "mp4", ".mp4");
	}
}
