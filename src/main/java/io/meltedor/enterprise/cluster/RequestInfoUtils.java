package io.meltedor.enterprise.cluster;

/**
 * Tells the HTTP live stream requests apart by the file they ask for.
 */
public class RequestInfoUtils {

	public static final int TYPE_HLS_PLAYLIST = 1;
	public static final int TYPE_HLS_SEGMENT = 2;
	public static final int TYPE_CMAF_CHUNK = 3;
	public static final int TYPE_DASH_MANIFEST = 5;

	private RequestInfoUtils() {
	}

	/**
	 * @return the type of the live stream file asked for under /streams/, or -1 if it is not one
	 */
	public static int defineType(String requestURI) {
		// Only the end of the URI is checked, so a query string after the extension makes the type
		// -1.
		if (requestURI == null || !requestURI.contains("/streams/")) {
			return -1;
		}
		if (requestURI.endsWith(".m3u8")) {
			return TYPE_HLS_PLAYLIST;
		}
		if (requestURI.endsWith(".ts")) {
			return TYPE_HLS_SEGMENT;
		}
		if (requestURI.endsWith(".m4s")) {
			return TYPE_CMAF_CHUNK;
		}
		return requestURI.endsWith(".mpd") ? TYPE_DASH_MANIFEST : -1;
	}
}
