/*
 * Gives callers the DataStore that holds an application's data.
 */
package io.meltedor.datastore.db;

public interface IDataStoreFactory {

	public DataStore getDataStore();
}
