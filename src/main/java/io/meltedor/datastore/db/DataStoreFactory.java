/*
 * Hands out one DataStore, in-memory by default, which setDataStore replaces for later callers.
 */
package io.meltedor.datastore.db;

public class DataStoreFactory implements IDataStoreFactory {

	private DataStore dataStore = new DataStore();

	@Override
	public DataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}
}
