/*
 * Keeps cluster nodes and per-app settings in a MongoDB database through Morphia. The constructor
 * connects, maps ClusterNode and AppSettings, and ensures indexes. Node listing and counting treat
 * a node as active only if its lastUpdateTime falls within the last 30 seconds, and addOrUpdate
 * either inserts a node or refreshes its heartbeat and resource figures. Settings are identified
 * by app name, and saveSettings deletes existing records for that name before saving. Most
 * operations lock on this instance, so database calls made through them run one at a time.
 */
package io.meltedor.enterprise.cluster.db;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.Morphia;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Update;
import dev.morphia.query.filters.Filter;
import dev.morphia.query.updates.UpdateOperator;
import dev.morphia.query.updates.UpdateOperators;

import io.meltedor.AppSettings;
import io.meltedor.SystemUtils;
import io.meltedor.cluster.ClusterNode;
import io.meltedor.cluster.IClusterStore;
import io.meltedor.datastore.db.MongoStore;
import io.meltedor.statistic.StatsCollector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBClusterStore implements IClusterStore {

	private String dbHost;
	private String dbUser;
	private String dbPassword;
	private Datastore clusterDatastore;
	private StatsCollector statsCollector;
	
	protected static Logger logger = LoggerFactory.getLogger(MongoDBClusterStore.class);

	public MongoDBClusterStore(String dbHost, String dbUser, String dbPassword, String dbName) 
	{	
		this.dbHost = dbHost;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		
		// The connection URI is built from dbHost alone; dbUser and dbPassword are only stored and
		// returned by getters.
		String uri = MongoStore.getMongoConnectionUri(dbHost);
		final MongoClient mongoClient = MongoClients.create(uri);
		
		clusterDatastore = Morphia.createDatastore(mongoClient, dbName);
		// The classes are mapped before ensureIndexes so that indexes declared on them are
		// created.
		clusterDatastore.getMapper().map(ClusterNode.class, AppSettings.class);

		clusterDatastore.ensureIndexes();
	}

	/**
	 * Keeps the first record seen for each app name in cursor order and deletes later ones by _id.
	 * For example, three records for "live" leave one and delete two.
	 */
	public void deleteDuplicateAppNameSettings(MongoCollection<AppSettings> collection) {

		Set<String> uniqueAppNames = new HashSet<>();

		try (MongoCursor<AppSettings> cursor = collection.find(AppSettings.class).iterator()) {
			while (cursor.hasNext()) {
				AppSettings doc = cursor.next();
				String appName = doc.getAppName();

				if (uniqueAppNames.contains(appName)) {
					// Appname already exists, delete this duplicate record
					collection.deleteOne(Filters.eq("_id", doc.getDbId()));
				} else {
					uniqueAppNames.add(appName);
				}
			}
		}
	}

	// ClusterNode operations

	@Override
	public long getNodeCount() {
		long result = 0;
		synchronized (this) {

			// A node counts as active only if it reported within the last 30000 ms.
			long activeIntervalValue = System.currentTimeMillis() - 30000;
			dev.morphia.query.filters.Filter filter = dev.morphia.query.filters.Filters.gte("lastUpdateTime", activeIntervalValue);
			result = clusterDatastore.find(ClusterNode.class).filter(filter).count();
		}

		return result;
	}
	
	@Override
	public List<ClusterNode> getClusterNodes(int offset, int size) {
		List<ClusterNode> nodes = null;
		synchronized (this) {

			long activeIntervalValue = System.currentTimeMillis() - 30000;
			dev.morphia.query.filters.Filter filter = dev.morphia.query.filters.Filters.gte("lastUpdateTime", activeIntervalValue);
			// Pages with skip and limit over active nodes only; for example, offset 5 and size 5
			// returns at most five nodes after the first five.
			nodes = clusterDatastore.find(ClusterNode.class).filter(filter).iterator(new FindOptions().skip(offset).limit(size)).toList();			
		}
		
		return nodes;
	}

	@Override
	public ClusterNode getClusterNode(String nodeId) {
		ClusterNode result = null;
		synchronized (this) {
			// Unlike the listing methods, this lookup ignores the 30-second activity window.
			result = clusterDatastore.find(ClusterNode.class).filter(dev.morphia.query.filters.Filters.eq("id", nodeId)).first();
		}

		
		return result;
	}

	@Override
	public ClusterNode getClusterNodeFromIP(String ipAddress) {
		ClusterNode result = null;
		synchronized (this) {
			result = clusterDatastore.find(ClusterNode.class).filter(dev.morphia.query.filters.Filters.eq("ip", ipAddress)).first();
		}


		return result;
	}

	public boolean addNode(ClusterNode clusterNode) 
	{

		synchronized (this) {
			// Always returns true; a failure surfaces as an exception from save.
			clusterDatastore.save(clusterNode);
		}

		return true;
	}

	
	/**
	 * Updates the last update time, memory, cpu and db query time of the node in the db.
	 * @param id
	 * @return true if exactly one record is modified, false otherwise
	 */
	public boolean updateNode(String id) 
	{
		UpdateResult result = null;
		
		synchronized (this) {
			try {
				long usedMemory = 0;
				// Used memory is computed only when OS_TYPE is 1; otherwise the used part of the
				// memory string is 0.
				if (SystemUtils.OS_TYPE == 1) {
					usedMemory = SystemUtils.osTotalPhysicalMemory() - SystemUtils.osAvailableMemory();
				}
				
				UpdateOperator operator1 = UpdateOperators.set("lastUpdateTime", System.currentTimeMillis());
				// Stored as used + "/" + total, both converted to MB.
				UpdateOperator operator2 = UpdateOperators.set("memory", SystemUtils.convertByteSize(usedMemory, "MB", false) + "/" + SystemUtils.convertByteSize(SystemUtils.osTotalPhysicalMemory(), "MB", false));
				UpdateOperator operator3 = UpdateOperators.set("cpu", SystemUtils.getSystemCpuLoad());
				UpdateOperator operator4 = UpdateOperators.set("dbQueryAveargeTimeMs", statsCollector.getDBQueryAverageTimeMs());
				
				// Only the id is used; any other fields of the node object passed to addOrUpdate
				// are not written.
				Filter filter = dev.morphia.query.filters.Filters.eq("id", id);
				
				Update<ClusterNode> updateQuery = clusterDatastore.find(ClusterNode.class)
															.filter(filter)
															.update(operator1, operator2, operator3, operator4);
				
				result = updateQuery.execute();
				
			} catch (Exception e) 
			{
				logger.error(ExceptionUtils.getStackTrace(e));
				// Any failure while building or running the update is logged and reported as
				// false.
				return false;
			}
		
			// True only if exactly one document was modified; an unknown id modifies none and
			// gives false.
			return result.getModifiedCount() == 1;
		}	
	}	
	
	@Override
	public boolean deleteNode(String id) 
	{
		Query<ClusterNode> query = null; 
		DeleteResult result = null;
		
		synchronized (this) {
			try {
				query = clusterDatastore.find(ClusterNode.class).filter(dev.morphia.query.filters.Filters.eq("id", id));
				result = query.delete();
				// True only if exactly one node was deleted; an unknown id or an exception gives
				// false.
				return result.getDeletedCount() == 1;
			}
			catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			}
		}
		
		
		return false;

	}


	@Override
	public boolean addOrUpdate(ClusterNode clusterNode) {

		synchronized (this) {
			// The lookup and the write happen under the same lock, so other synchronized calls on
			// this instance cannot interleave between them.
			ClusterNode tmpNode = clusterDatastore.find(ClusterNode.class)
					.filter(dev.morphia.query.filters.Filters.eq("id", clusterNode.getId())).first();

			if (tmpNode != null) {
				return updateNode(clusterNode.getId());
			} else {
				return addNode(clusterNode);
			}
		}
	}
	
	public Datastore getClusterDatastore() {
		return clusterDatastore;
	}
	
	public int deleteSettings() {
		synchronized (this) {
			// Deletes every settings record and returns the count narrowed to int.
			DeleteResult deleteResult = clusterDatastore.find(AppSettings.class).delete(new DeleteOptions().multi(true));
			return (int)deleteResult.getDeletedCount();
		}
	}

	@Override
	public boolean saveSettings(AppSettings settings) {
		
		synchronized (this) {

			
			// Null or empty names are rejected before anything is deleted.
			if (settings.getAppName() == null || settings.getAppName().isEmpty()) {
				logger.warn("App name is not defined so that does not save to db. App name:{}", settings.getAppName());
				return false;
			}
			


			// Delete-then-save leaves at most one record per name. It runs under this instance's
			// lock, but other nodes write to the same database.
			deleteAppSettings(settings.getAppName());
			
			boolean result = false;
			try {
				
				// A MongoWriteException, such as a unique index clash from another node's save, is
				// logged, and false is returned.
				result = clusterDatastore.save(settings) != null;
			} catch (MongoWriteException e) {
				
				logger.error("Exception:{} . If this is unique index error, it can happen due to asynch work of nodes", e.getMessage());
			}
			
			return result;
		}

	}
	

	@Override
	public long deleteAppSettings(String appName) {

		// Removes every record with this name and returns the count; a count above one is logged
		// as an error, but those records are still deleted.
		Query<AppSettings> query = clusterDatastore.find(AppSettings.class).filter(dev.morphia.query.filters.Filters.eq("appName", appName));

		long deletedCount = query.delete(new DeleteOptions().multi(true)).getDeletedCount();

		if(deletedCount > 1) {
			logger.error("There is a problem in saving settings to datastore. Deleted records -> {} but it should be zero or one", deletedCount);
		}
		return deletedCount;
	}

	@Override
	public AppSettings getSettings(String appName) {
		
		AppSettings result = null;
		synchronized (this) {
			// Returns the first record for the name, or null if there is none.
			result = clusterDatastore.find(AppSettings.class).filter(dev.morphia.query.filters.Filters.eq("appName", appName)).first();
		}	
		
		
		return result;
	}

	@Override
	public List<AppSettings> getAllSettings() {
	
		List<AppSettings> settingsList = null;
		
		synchronized (this) {
			
			// Loads every settings record into memory; TcpCluster calls this on every sync tick.
			settingsList = clusterDatastore.find(AppSettings.class).iterator().toList();
		}
		
		return settingsList;
	}

	public String getDbHost() {
		return dbHost;
	}

	public String getDbUser() {
		return dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void deleteNodes() {
		synchronized (this) {
			DeleteOptions options = new DeleteOptions().multi(true);
			// Removes all node records, active or not.
			clusterDatastore.find(ClusterNode.class).delete(options);
		}
		
	}

	@Override
	public void setStatsCollector(StatsCollector statsCollector) {
		this.statsCollector = statsCollector;
	}
}
