package io.meltedor.datastore.db;

/**
 * The application's data store, kept in memory.
 */
public class DataStore {

}
