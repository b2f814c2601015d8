package io.meltedor.datastore.db;

public class DataStoreFactory {

	private DataStore dataStore = new DataStore();

	public DataStore getDataStore() {
		return dataStore;
	}
}
