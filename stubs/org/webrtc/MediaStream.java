// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

	public final List<VideoTrack> videoTracks = new ArrayList<>();
}
