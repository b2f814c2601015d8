package io.meltedor.track;

import java.util.List;

import io.meltedor.datastore.db.types.Broadcast;

/**
 * Watches the subtracks of main tracks (conference rooms) and tells the registered listeners when one is added
 * or removed.
 */
public interface ISubtrackPoller {

	/**
	 * A listener gets calls for that main track only while registered to it.
	 */
	void register(String mainTrackId, SubtrackListener listener);

	void unRegister(String mainTrackId, SubtrackListener listener);

	interface SubtrackListener {

		void onNewSubTrack(String subTrackId, String role);

		void onSubTrackRemoved(String subTrackId, String role);

		/**
		 * Gets the whole list of active subtracks each time; SubtrackPoller calls only this
		 * method.
		 */
		void onSubTracks(List<Broadcast> subTracks);
	}
}
