/*
 * Bundles the sixteen values of one play request into a single holder whose fields are final and
 * package-private. The constructor only stores each argument as given: nothing is checked,
 * defaulted or copied, and there are no getters, so code in this package reads the fields
 * directly.
 */
package io.meltedor.enterprise.webrtc;

import java.util.List;

import io.meltedor.datastore.db.types.Broadcast;

/**
 * What a play request carries, with the settings it is checked against (the handler reads the fields).
 */
public class PlayParameters {

	final String streamId;
	final Broadcast broadcast;
	final String tokenId;
	final boolean playTokenControlEnabled;
	final String roomId;
	final List<String> enabledTracks;
	final boolean subscriberOnly;
	final String subscriberId;
	final String subscriberName;
	final String subscriberCodeText;
	final String viewerInfo;
	final String linkedSessionForSignaling;
	final String role;
	final boolean isMainTrack;
	final String userPublishId;
	final boolean disableTracksByDefault;

	/**
	 * Arguments are positional and many neighbours share a type (subscriberId, subscriberName and
	 * subscriberCodeText are all String), so two swapped arguments still compile; check every call
	 * site when the order changes.
	 */
	public PlayParameters(String streamId, Broadcast broadcast, String tokenId, boolean playTokenControlEnabled,
			String roomId, List<String> enabledTracks, boolean subscriberOnly, String subscriberId,
			String subscriberName, String subscriberCodeText, String viewerInfo, String linkedSessionForSignaling,
			String role, boolean isMainTrack, String userPublishId, boolean disableTracksByDefault) {
		this.streamId = streamId;
		this.broadcast = broadcast;
		this.tokenId = tokenId;
		this.playTokenControlEnabled = playTokenControlEnabled;
		this.roomId = roomId;
		// The caller's list object itself is kept, so later changes to that list show here; final
		// fixes only the reference.
		this.enabledTracks = enabledTracks;
		this.subscriberOnly = subscriberOnly;
		this.subscriberId = subscriberId;
		this.subscriberName = subscriberName;
		this.subscriberCodeText = subscriberCodeText;
		this.viewerInfo = viewerInfo;
		this.linkedSessionForSignaling = linkedSessionForSignaling;
		this.role = role;
		this.isMainTrack = isMainTrack;
		this.userPublishId = userPublishId;
		this.disableTracksByDefault = disableTracksByDefault;
	}
}
