package io.meltedor.rest;

import java.util.HashMap;
import java.util.Map;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.rest.model.Version;

public class RestServiceBase {

	public static final String ENTERPRISE_EDITION = "Enterprise Edition";

	/**
	 * The edition and the version of the build (Implementation-Version of the jar; null when run from classes).
	 * The build records no build number.
	 */
	public static Version getSoftwareVersion() {
		// The version is null without a jar manifest, and the build number is always null.
		return new Version(ENTERPRISE_EDITION, RestServiceBase.class.getPackage().getImplementationVersion(), null);
	}

	/**
	 * @return true if the stream is a main track: a virtual one that nothing publishes (a room) or one with subtracks;
	 * a virtual one with a publish type (a plugin's custom broadcast) is a single stream
	 */
	public static boolean isMainTrack(String streamId, DataStore store) {
		Broadcast broadcast = store.get(streamId);
		// E.g. a virtual room with no publish type is a main track even with no subtracks, and so
		// is any stream with one subtrack. An unknown id gives false.
		return broadcast != null && ((broadcast.isVirtual() && broadcast.getPublishType() == null)
				|| store.getSubtrackCount(streamId, null, null) > 0);
	}

	/**
	 * @param room the room (main track), may be null
	 * @param streamId the asking stream, left out of the answer
	 * @return the room's active streams (stream id to name) but the asking one; null if there is no room
	 */
	public static Map<String, String> getRoomInfoFromConference(Broadcast room, String streamId, DataStore store) {
		if (room == null) {
			return null;
		}
		Map<String, String> streams = new HashMap<>();
		for (Broadcast subtrack : store.getActiveSubtracks(room.getStreamId(), null)) {
			// A null streamId excludes nothing.
			if (!subtrack.getStreamId().equals(streamId)) {
				streams.put(subtrack.getStreamId(), subtrack.getName());
			}
		}
		return streams;
	}

	/**
	 * The stream is no longer a subtrack of the main track
	 * @return false if the stream is not a subtrack of it
	 */
	public static boolean removeSubTrack(String mainTrackId, String streamId, DataStore store) {
		Broadcast subtrack = streamId == null ? null : store.get(streamId);
		// mainTrackId must not be null. A null or unknown streamId gives false.
		if (subtrack == null || !mainTrackId.equals(subtrack.getMainTrackStreamId())) {
			return false;
		}
		// Only the subtrack is saved; the main track's record is not changed here.
		subtrack.setMainTrackStreamId(null);
		store.save(subtrack);
		return true;
	}
}
