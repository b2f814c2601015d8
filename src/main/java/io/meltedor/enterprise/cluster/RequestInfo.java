package io.meltedor.enterprise.cluster;

import io.meltedor.AppSettings;

/**
 * An HTTP live stream request: the file asked for and the stream it belongs to.
 * Files are /{app}/streams/{streamId}[_{height}p...].m3u8, /{app}/streams/{streamId}[...]{9-digit index}.ts
 * or, for DASH/CMAF, /{app}/streams/{streamId}/...
 */
public class RequestInfo {

	private final String requestURI;
	private final int type;
	private final String streamId;

	public RequestInfo(String requestURI, AppSettings appSettings) {
		this.requestURI = requestURI;
		this.type = RequestInfoUtils.defineType(requestURI);
		// Takes the path after the first "/streams/"; a URI that is not a live stream file gets a
		// null stream id.
		this.streamId = type == -1 ? null : streamIdOf(requestURI.substring(requestURI.indexOf("/streams/") + "/streams/".length()));
	}

	private static String streamIdOf(String path) {
		// DASH and CMAF files sit in a folder named after the stream.
		if (path.contains("/")) {
			return path.substring(0, path.indexOf('/'));
		}
		String name = path.substring(0, path.lastIndexOf('.'));
		if (!path.endsWith(".m3u8")) {
			// The 9-digit segment index is stripped before the rendition suffix it follows:
			// "s1_720p000000012.ts" gives "s1_720p", then "s1".
			name = name.replaceFirst("\\d{9}$", "");
		}
		name = name.replaceFirst("_\\d+p(\\d+kbps)?$", "");
		return name.isEmpty() ? null : name;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public int getType() {
		return type;
	}

	public String getStreamId() {
		return streamId;
	}
}
