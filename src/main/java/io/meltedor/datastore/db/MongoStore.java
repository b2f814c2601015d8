package io.meltedor.datastore.db;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;

import com.google.gson.Gson;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.StreamInfo;

/**
 * The application's data store of a cluster: the Broadcasts and StreamInfos the nodes share are kept in the
 * cluster DB (MongoDB); the rest stays in memory per node.
 */
public class MongoStore extends DataStore {

	private Gson gson = new Gson();
	private MongoCollection<Document> broadcasts;
	private MongoCollection<Document> streamInfos;

	public MongoStore(String host, String dbName) {
		MongoDatabase db = MongoClients.create(getMongoConnectionUri(host)).getDatabase(dbName);
		broadcasts = db.getCollection("broadcast");
		streamInfos = db.getCollection("streamInfo");
	}

	/**
	 * A host ("127.0.0.1:27017") becomes a connection string; a connection string stays as it is
	 */
	public static String getMongoConnectionUri(String host) {
		return host.startsWith("mongodb://") || host.startsWith("mongodb+srv://") ? host : "mongodb://" + host;
	}

	@Override
	public String save(Broadcast broadcast) {
		Document document = Document.parse(gson.toJson(broadcast)).append("_id", broadcast.getStreamId());
		broadcasts.replaceOne(Filters.eq("_id", broadcast.getStreamId()), document, new ReplaceOptions().upsert(true));
		return broadcast.getStreamId();
	}

	@Override
	public Broadcast get(String streamId) {
		Document document = streamId == null ? null : broadcasts.find(Filters.eq("_id", streamId)).first();
		return document == null ? null : gson.fromJson(document.toJson(), Broadcast.class);
	}

	@Override
	protected Stream<Broadcast> allBroadcasts() {
		return broadcasts.find().map(d -> gson.fromJson(d.toJson(), Broadcast.class)).into(new ArrayList<>()).stream();
	}

	@Override
	public void saveStreamInfo(StreamInfo streamInfo) {
		streamInfos.insertOne(Document.parse(gson.toJson(streamInfo)));
	}

	@Override
	public List<StreamInfo> getStreamInfoList(String streamId) {
		return streamInfos.find(Filters.eq("streamId", streamId)).map(d -> gson.fromJson(d.toJson(), StreamInfo.class)).into(new ArrayList<>());
	}

	@Override
	public boolean delete(String streamId) {
		streamInfos.deleteMany(Filters.eq("streamId", streamId));
		return broadcasts.deleteOne(Filters.eq("_id", streamId)).getDeletedCount() > 0;
	}
}
