package io.meltedor.datastore.db;

public interface IDataStoreFactory {

	DataStore getDataStore();
}
