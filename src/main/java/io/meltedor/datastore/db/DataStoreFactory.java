package io.meltedor.datastore.db;

public class DataStoreFactory implements IDataStoreFactory {

	private DataStore dataStore = new DataStore();

	public DataStore getDataStore() {
		return dataStore;
	}
}
