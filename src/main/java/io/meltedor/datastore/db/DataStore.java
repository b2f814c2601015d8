package io.meltedor.datastore.db;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.BroadcastUpdate;
import io.meltedor.datastore.db.types.P2PConnection;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.datastore.db.types.SubscriberMetadata;
import io.meltedor.datastore.db.types.Token;

/**
 * The application's data store, kept in memory.
 */
public class DataStore {

	/**
	 * Entries are only replaced, never removed here.
	 */
	private Map<String, SubscriberMetadata> subscriberMetadataMap = new ConcurrentHashMap<>();

	public SubscriberMetadata getSubscriberMetaData(String subscriberId) {
		return subscriberMetadataMap.get(subscriberId);
	}

	public void putSubscriberMetaData(String subscriberId, SubscriberMetadata subscriberMetadata) {
		subscriberMetadataMap.put(subscriberId, subscriberMetadata);
	}

	/**
	 * Tokens by token id; saving a token with an existing id replaces the old one.
	 */
	private Map<String, Token> tokenMap = new ConcurrentHashMap<>();

	/** subscribers by stream id, then by subscriber id */
	private Map<String, Map<String, Subscriber>> subscriberMap = new ConcurrentHashMap<>();

	public void saveToken(Token token) {
		tokenMap.put(token.getTokenId(), token);
	}

	public Token getToken(String tokenId) {
		// The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
		// null key.
		return tokenId == null ? null : tokenMap.get(tokenId);
	}

	/**
	 * @return the stored token if it has the given type, has not expired and is for the given room
	 * (when the token to check names one) or else for the given stream; otherwise null
	 */
	public Token validateToken(Token token) {
		Token stored = getToken(token.getTokenId());
		// expireDate is in Unix seconds, and a token is expired from that second on. Example:
		// expireDate 1000 at now 1000 is rejected.
		if (stored == null || !stored.getType().equals(token.getType())
				|| stored.getExpireDate() <= Instant.now().getEpochSecond()) {
			return null;
		}
		// An empty room id counts as none, so the stream id is compared instead.
		boolean roomToken = token.getRoomId() != null && !token.getRoomId().isEmpty();
		boolean matches = roomToken ? token.getRoomId().equals(stored.getRoomId()) : stored.getStreamId().equals(token.getStreamId());
		return matches ? stored : null;
	}

	public void addSubscriber(String streamId, Subscriber subscriber) {
		// The subscriber's stream id is made to match the key it is stored under. An existing
		// subscriber with the same id is replaced.
		subscriber.setStreamId(streamId);
		// computeIfAbsent is atomic on ConcurrentHashMap, so the first subscribers of a stream
		// share one inner map.
		subscriberMap.computeIfAbsent(streamId, k -> new ConcurrentHashMap<>()).put(subscriber.getSubscriberId(), subscriber);
	}

	public Subscriber getSubscriber(String streamId, String subscriberId) {
		// Both null checks avoid ConcurrentHashMap's NullPointerException on null keys.
		Map<String, Subscriber> subscribers = streamId == null ? null : subscriberMap.get(streamId);
		return subscribers == null || subscriberId == null ? null : subscribers.get(subscriberId);
	}

	/**
	 * Marks the subscriber connected or not; a subscriber that is not registered is added with the given type
	 */
	public void updateSubscriberConnected(String streamId, String subscriberId, String type, boolean connected) {
		Subscriber subscriber = getSubscriber(streamId, subscriberId);
		if (subscriber == null) {
			subscriber = new Subscriber();
			subscriber.setSubscriberId(subscriberId);
			subscriber.setType(type);
			addSubscriber(streamId, subscriber);
		}
		// An existing subscriber keeps its type; the type is used only when one is created.
		subscriber.setConnected(connected);
	}

	public List<Subscriber> getConnectedSubscribers(String streamId, int offset, int size) {
		// An unknown stream gives an empty list. Paging follows the map's iteration order, which
		// is not sorted.
		Map<String, Subscriber> subscribers = subscriberMap.getOrDefault(streamId, Map.of());
		return subscribers.values().stream().filter(Subscriber::isConnected).skip(offset).limit(size).toList();
	}

	public long getConnectedSubscriberCount(String streamId) {
		return subscriberMap.getOrDefault(streamId, Map.of()).values().stream().filter(Subscriber::isConnected).count();
	}

	private Map<String, Broadcast> broadcasts = new ConcurrentHashMap<>();

	private Map<String, List<StreamInfo>> streamInfos = new ConcurrentHashMap<>();

	public String save(Broadcast broadcast) {
		// Keyed by stream id, so saving again replaces the entry.
		broadcasts.put(broadcast.getStreamId(), broadcast);
		return broadcast.getStreamId();
	}

	public Broadcast get(String streamId) {
		return broadcasts.get(streamId);
	}

	protected Stream<Broadcast> allBroadcasts() {
		return broadcasts.values().stream();
	}

	public void saveStreamInfo(StreamInfo streamInfo) {
		// The copy-on-write list allows concurrent adds; duplicates are kept.
		streamInfos.computeIfAbsent(streamInfo.getStreamId(), id -> new CopyOnWriteArrayList<>()).add(streamInfo);
	}

	public List<StreamInfo> getStreamInfoList(String streamId) {
		// Returns a copy, so callers cannot change the stored list.
		return List.copyOf(streamInfos.getOrDefault(streamId, List.of()));
	}

	/** The in-memory store is always there */
	public boolean isAvailable() {
		return true;
	}

	public boolean delete(String streamId) {
		// Stream infos are removed even if there is no broadcast; the result tells only whether a
		// broadcast was removed.
		streamInfos.remove(streamId);
		return broadcasts.remove(streamId) != null;
	}

	/**
	 * Sets the fields the update gives (the ones it leaves null stay as they are)
	 * @return false if there is no such broadcast
	 */
	public boolean updateBroadcastFields(String streamId, BroadcastUpdate update) {
		Broadcast broadcast = get(streamId);
		if (broadcast == null) {
			return false;
		}
		// Locks the broadcast object so concurrent updates of the same in-memory broadcast do not
		// interleave. This works because the map always hands out that same instance.
		synchronized (broadcast) {
			if (update.getStatus() != null) {
				broadcast.setStatus(update.getStatus());
			}
			if (update.getName() != null) {
				broadcast.setName(update.getName());
			}
			if (update.getMainTrackStreamId() != null) {
				broadcast.setMainTrackStreamId(update.getMainTrackStreamId());
			}
			if (update.getMetaData() != null) {
				broadcast.setMetaData(update.getMetaData());
			}
			if (update.getRole() != null) {
				broadcast.setRole(update.getRole());
			}
			if (update.getUpdateTime() != null) {
				broadcast.setUpdateTime(update.getUpdateTime());
			}
			if (update.getVirtual() != null) {
				broadcast.setVirtual(update.getVirtual());
			}
			if (update.getPublishType() != null) {
				broadcast.setPublishType(update.getPublishType());
			}
			if (update.getAbsoluteStartTimeMs() != null) {
				broadcast.setAbsoluteStartTimeMs(update.getAbsoluteStartTimeMs());
			}
		}
		// Puts the broadcast back under its stream id. In memory it is the same object already
		// stored.
		save(broadcast);
		return true;
	}

	/**
	 * A null metaData changes nothing but still returns true when the broadcast exists.
	 */
	public boolean updateStreamMetaData(String streamId, String metaData) {
		BroadcastUpdate update = new BroadcastUpdate();
		update.setMetaData(metaData);
		return updateBroadcastFields(streamId, update);
	}

	/**
	 * One WebRTC viewer more (increment) or less; the count does not go below 0
	 */
	public boolean updateWebRTCViewerCount(String streamId, boolean increment) {
		Broadcast broadcast = get(streamId);
		if (broadcast == null) {
			return false;
		}
		synchronized (broadcast) {
			// Example: a count of 0 decremented gives -1, which is stored as 0.
			int count = broadcast.getWebRTCViewerCount() + (increment ? 1 : -1);
			broadcast.setWebRTCViewerCount(Math.max(0, count));
		}
		save(broadcast);
		return true;
	}

	public int getTotalWebRTCViewersCount() {
		// Sums over every broadcast in this store, not only broadcasting ones.
		return allBroadcasts().mapToInt(Broadcast::getWebRTCViewerCount).sum();
	}

	/**
	 * @param role null: any role
	 * @param status null: any status
	 */
	private Stream<Broadcast> subtracks(String mainTrackId, String role, String status) {
		return allBroadcasts()
				.filter(b -> mainTrackId != null && mainTrackId.equals(b.getMainTrackStreamId()))
				.filter(b -> role == null || role.equals(b.getRole()))
				.filter(b -> status == null || status.equals(b.getStatus()));
	}

	/**
	 * The subtracks of the main track that are broadcasting
	 * @param role null: any role
	 */
	public List<Broadcast> getActiveSubtracks(String mainTrackId, String role) {
		return subtracks(mainTrackId, role, MelteDorApplicationAdapter.BROADCAST_STATUS_BROADCASTING).toList();
	}

	public long getActiveSubtracksCount(String mainTrackId, String role) {
		return subtracks(mainTrackId, role, MelteDorApplicationAdapter.BROADCAST_STATUS_BROADCASTING).count();
	}

	public long getSubtrackCount(String mainTrackId, String role, String status) {
		return subtracks(mainTrackId, role, status).count();
	}

	/**
	 * A page of the main track's subtracks
	 * @param sortBy "name", "date" or "status"; other values: no order
	 * @param orderBy "desc" or else ascending
	 * @param search null or a text the stream id or name contains
	 */
	public List<Broadcast> getSubtracks(String mainTrackId, int offset, int size, String role, String status, String sortBy,
			String orderBy, String search) {
		Stream<Broadcast> subtracks = subtracks(mainTrackId, role, status)
				.filter(b -> search == null || b.getStreamId().contains(search) || (b.getName() != null && b.getName().contains(search)));
		// A null sortBy is mapped to "" because a switch on a null String throws
		// NullPointerException.
		Comparator<Broadcast> order = switch (sortBy == null ? "" : sortBy) {
			// Null names come first when ascending and last when reversed.
			case "name" -> Comparator.comparing(Broadcast::getName, Comparator.nullsFirst(Comparator.naturalOrder()));
			case "date" -> Comparator.comparingLong(Broadcast::getDate);
			case "status" -> Comparator.comparing(Broadcast::getStatus, Comparator.nullsFirst(Comparator.naturalOrder()));
			default -> null;
		};
		if (order != null) {
			// Only exactly "desc" reverses the order; "DESC" sorts ascending.
			subtracks = subtracks.sorted("desc".equals(orderBy) ? order.reversed() : order);
		}
		// Paging is applied after filtering and sorting.
		return subtracks.skip(offset).limit(size).toList();
	}

	private Map<String, P2PConnection> p2pConnections = new ConcurrentHashMap<>();

	public P2PConnection getP2PConnection(String streamId) {
		return p2pConnections.get(streamId);
	}

	public boolean createP2PConnection(P2PConnection connection) {
		// If the stream already has a connection, it is kept and false is returned.
		return p2pConnections.putIfAbsent(connection.getStreamId(), connection) == null;
	}

	public boolean deleteP2PConnection(String streamId) {
		return p2pConnections.remove(streamId) != null;
	}
}
