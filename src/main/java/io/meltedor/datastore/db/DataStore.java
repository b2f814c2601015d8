package io.meltedor.datastore.db;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.StreamInfo;

/**
 * The application's data store, kept in memory.
 */
public class DataStore {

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
