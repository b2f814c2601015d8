package io.meltedor.datastore.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.meltedor.datastore.db.types.SubscriberMetadata;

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

}
