package io.meltedor.datastore.db;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.google.gson.Gson;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.BroadcastUpdate;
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
		// The client is created once per store and reached only through these two collections.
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
		// Using the stream id as "_id" keeps one document per stream. Gson omits null fields, so a
		// null field is absent from the stored document.
		Document document = Document.parse(gson.toJson(broadcast)).append("_id", broadcast.getStreamId());
		// Upsert inserts when the document is missing; otherwise the whole document is replaced.
		broadcasts.replaceOne(Filters.eq("_id", broadcast.getStreamId()), document, new ReplaceOptions().upsert(true));
		return broadcast.getStreamId();
	}

	@Override
	public Broadcast get(String streamId) {
		// A null stream id returns null without querying the DB.
		Document document = streamId == null ? null : broadcasts.find(Filters.eq("_id", streamId)).first();
		// Gson skips the "_id" key, because Broadcast has no such field.
		return document == null ? null : gson.fromJson(document.toJson(), Broadcast.class);
	}

	/** Sets the given fields in place (Gson leaves out the null ones), so that updates from any node keep each other's fields */
	@Override
	public boolean updateBroadcastFields(String streamId, BroadcastUpdate update) {
		// The result is true whenever the broadcast exists, even if no field changed.
		return broadcasts.updateOne(Filters.eq("_id", streamId), new Document("$set", Document.parse(gson.toJson(update)))).getMatchedCount() > 0;
	}

	/** Counts in place, so that the viewers of all nodes add up; a count at 0 is not decremented */
	@Override
	public boolean updateWebRTCViewerCount(String streamId, boolean increment) {
		// A decrement matches only when the count is above 0, so the DB count never goes below 0.
		Bson filter = increment ? Filters.eq("_id", streamId) : Filters.and(Filters.eq("_id", streamId), Filters.gt("webRTCViewerCount", 0));
		// The get() fallback returns true for an existing broadcast already at 0, as DataStore
		// does.
		return broadcasts.updateOne(filter, Updates.inc("webRTCViewerCount", increment ? 1 : -1)).getMatchedCount() > 0 || get(streamId) != null;
	}

	@Override
	protected Stream<Broadcast> allBroadcasts() {
		// Reads every broadcast document on each call. The subtrack and viewer-total queries then
		// filter in memory.
		return broadcasts.find().map(d -> gson.fromJson(d.toJson(), Broadcast.class)).into(new ArrayList<>()).stream();
	}

	@Override
	public void saveStreamInfo(StreamInfo streamInfo) {
		// No "_id" is given, so MongoDB generates one; each call adds a document, and duplicates
		// are kept.
		streamInfos.insertOne(Document.parse(gson.toJson(streamInfo)));
	}

	@Override
	public List<StreamInfo> getStreamInfoList(String streamId) {
		return streamInfos.find(Filters.eq("streamId", streamId)).map(d -> gson.fromJson(d.toJson(), StreamInfo.class)).into(new ArrayList<>());
	}

	@Override
	public boolean delete(String streamId) {
		// Stream infos are deleted first; the result tells only whether the broadcast document was
		// deleted.
		streamInfos.deleteMany(Filters.eq("streamId", streamId));
		return broadcasts.deleteOne(Filters.eq("_id", streamId)).getDeletedCount() > 0;
	}
}
