package io.meltedor.datastore.db;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.CopyOnWriteArrayList;

import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.datastore.db.types.SubscriberMetadata;
import io.meltedor.datastore.db.types.Token;

/**
 * The application's data store, kept in memory.
 */
public class DataStore {

	private Map<String, SubscriberMetadata> subscriberMetadataMap = new ConcurrentHashMap<>();

	public SubscriberMetadata getSubscriberMetaData(String subscriberId) {
		return subscriberMetadataMap.get(subscriberId);
	}

	public void putSubscriberMetaData(String subscriberId, SubscriberMetadata subscriberMetadata) {
		subscriberMetadataMap.put(subscriberId, subscriberMetadata);
	}

	private Map<String, Token> tokenMap = new ConcurrentHashMap<>();

	/** subscribers by stream id, then by subscriber id */
	private Map<String, Map<String, Subscriber>> subscriberMap = new ConcurrentHashMap<>();

	public void saveToken(Token token) {
		tokenMap.put(token.getTokenId(), token);
	}

	public Token getToken(String tokenId) {
		return tokenId == null ? null : tokenMap.get(tokenId);
	}

	/**
	 * @return the stored token if it has the given type, has not expired and is for the given room
	 * (when the token to check names one) or else for the given stream; otherwise null
	 */
	public Token validateToken(Token token) {
		Token stored = getToken(token.getTokenId());
		if (stored == null || !stored.getType().equals(token.getType())
				|| stored.getExpireDate() <= Instant.now().getEpochSecond()) {
			return null;
		}
		boolean roomToken = token.getRoomId() != null && !token.getRoomId().isEmpty();
		boolean matches = roomToken ? token.getRoomId().equals(stored.getRoomId()) : stored.getStreamId().equals(token.getStreamId());
		return matches ? stored : null;
	}

	public void addSubscriber(String streamId, Subscriber subscriber) {
		subscriber.setStreamId(streamId);
		subscriberMap.computeIfAbsent(streamId, k -> new ConcurrentHashMap<>()).put(subscriber.getSubscriberId(), subscriber);
	}

	public Subscriber getSubscriber(String streamId, String subscriberId) {
		Map<String, Subscriber> subscribers = subscriberMap.get(streamId);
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
		subscriber.setConnected(connected);
	}

	public List<Subscriber> getConnectedSubscribers(String streamId, int offset, int size) {
		Map<String, Subscriber> subscribers = subscriberMap.getOrDefault(streamId, Map.of());
		return subscribers.values().stream().filter(Subscriber::isConnected).skip(offset).limit(size).toList();
	}

	public long getConnectedSubscriberCount(String streamId) {
		return subscriberMap.getOrDefault(streamId, Map.of()).values().stream().filter(Subscriber::isConnected).count();
	}

	private Map<String, Broadcast> broadcasts = new ConcurrentHashMap<>();

	private Map<String, List<StreamInfo>> streamInfos = new ConcurrentHashMap<>();

	public String save(Broadcast broadcast) {
		broadcasts.put(broadcast.getStreamId(), broadcast);
		return broadcast.getStreamId();
	}

	public Broadcast get(String streamId) {
		return broadcasts.get(streamId);
	}

	public void saveStreamInfo(StreamInfo streamInfo) {
		streamInfos.computeIfAbsent(streamInfo.getStreamId(), id -> new CopyOnWriteArrayList<>()).add(streamInfo);
	}

	public List<StreamInfo> getStreamInfoList(String streamId) {
		return List.copyOf(streamInfos.getOrDefault(streamId, List.of()));
	}
}
