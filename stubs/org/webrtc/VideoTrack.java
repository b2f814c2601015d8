// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

	private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

	VideoTrack(String id) {
		super(id);
	}

	/** The engine hands each decoded frame of this track to its sinks */
	public void addSink(VideoSink sink) {
		// Unlike the engine, a null or repeated sink is accepted.
		sinks.add(sink);
	}
}
