package io.meltedor.datastore.db;

/**
 * MongoDB connection helpers.
 */
public class MongoStore {

	private MongoStore() {
	}

	/**
	 * A host ("127.0.0.1:27017") becomes a connection string; a connection string stays as it is
	 */
	public static String getMongoConnectionUri(String host) {
		return host.startsWith("mongodb://") || host.startsWith("mongodb+srv://") ? host : "mongodb://" + host;
	}
}
