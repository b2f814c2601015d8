/*
 * Joins this server to a cluster whose shared state lives in an IClusterStore. When the
 * application context is injected, it takes Vert.x, the server settings and the stats collector
 * from the common context, then registers the local node and starts a 5-second periodic task. On
 * each tick the task refreshes the node's heartbeat in the store and reconciles every app settings
 * record in the store with the apps on this node, deleting, updating or creating them through the
 * registered listeners. Creating an app can pull its war file over HTTP, using HEAD probes against
 * the origin address and then against active nodes. On shutdown the timer is cancelled and the
 * node is removed from the store.
 */
package io.meltedor.enterprise.cluster;

import io.meltedor.AppSettings;
import io.meltedor.IAppSettingsUpdateListener;
import io.meltedor.ICreateAppListener;
import io.meltedor.IDeleteAppListener;
import io.meltedor.cluster.ClusterNode;
import io.meltedor.cluster.IClusterNotifier;
import io.meltedor.cluster.IClusterStore;
import io.meltedor.console.AdminApplication;
import io.meltedor.enterprise.cluster.webrtc.OriginServerEndpoint;
import io.meltedor.settings.ServerSettings;
import io.meltedor.shutdown.AMSShutdownManager;
import io.meltedor.shutdown.IShutdownListener;
import io.meltedor.statistic.StatsCollector;
import io.vertx.core.Vertx;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.red5.server.Launcher;
import org.red5.spring.Red5ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Creates clustering with database
 * 
 */
public class TcpCluster implements ApplicationContextAware, IClusterNotifier, IShutdownListener
{

	public static final int DELETE_HLS_FILES_WAIT_DELAY = 30000;

	private Logger logger = LoggerFactory.getLogger(TcpCluster.class);

	private Vertx vertx;

	/**
	 * Cluster DB
	 */
	private IClusterStore clusterStore;

	/**
	 * Cluster data of this moment
	 */
	private ClusterNode localNode;

	private ServerSettings serverSettings;

	/**
	 * Keyed by app name; an entry means the app exists on this node, and deleteApplication removes
	 * it. The concurrent map lets the periodic task and listener registration use it without extra
	 * locking.
	 */
	private Map<String, IAppSettingsUpdateListener> settingsListenerMap = new ConcurrentHashMap<>();

	/**
	 * Both stay null until registered; while null, new apps are not created and deletions are
	 * skipped.
	 */
	private ICreateAppListener createApplistener;
	private IDeleteAppListener deleteApplistener;

	/**
	 * Vert.x timer id of the sync task; -1 means no timer is running, which holds before
	 * initDBCluster and after shutdown.
	 */
	private long clusterSynchTimer = -1;
	
	private OriginServerEndpoint originServerEndpoint;

	private StatsCollector statsCollector;

	/**
	 * Registers as an IShutdownListener so that the node can be dropped from the store when the
	 * server stops.
	 */
	public TcpCluster() {
		AMSShutdownManager.getInstance().subscribe(this);
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Beans are read from the "red5.common" context, not from the context passed in.
		// initDBCluster runs last because it needs vertx, serverSettings and statsCollector, and
		// clusterStore must already be set.
		Red5ApplicationContext red5Common = (Red5ApplicationContext) context.getBean("red5.common");
		vertx = (Vertx) red5Common.getBean("vertxCore");
		serverSettings = (ServerSettings) red5Common.getBean("ant.media.server.settings");
		statsCollector = (StatsCollector) red5Common.getBean("statsCollector");

		initDBCluster();
	}
	
	public Vertx getVertx() {
		return vertx;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * Registers this node in the cluster DB. 
	 * A timer is created to update this cluster node and get the updates from db
	 */
	public void initDBCluster() 
	{
		logger.info("Initializing in Cluster mode with ip: {}", serverSettings.getHostAddress());

		// Set before the first addOrUpdate so that the store's updateNode can read the DB query
		// time.
		getClusterStore().setStatsCollector(statsCollector);
		
		localNode = new ClusterNode(serverSettings.getHostAddress(),  Launcher.getInstanceId() + serverSettings.getHostAddress());

		getClusterStore().addOrUpdate(localNode);

		// Runs every 5000 ms. The store counts a node as active only if it was updated in the last
		// 30000 ms, so the node stays visible as long as this task keeps running.
		clusterSynchTimer = vertx.setPeriodic(5000, id -> {					
			localNode.setLastUpdateTime(System.currentTimeMillis());
			getClusterStore().addOrUpdate(localNode);


			logger.debug("checking mongodb for updated settings");
			// Runs on the timer, so every tick re-applies whatever the store holds.
			checkAndUpdateAppSettings();

		});
		
		
	}

	/**
	 * Checks if resource exists and returns true if it exists, false otherwise
	 * @param url
	 * @return
	 */
	public boolean checkIfResourceExist(String url){

		boolean result=false;

		// Creates a new client for each probe and closes it with try-with-resources.
		try(CloseableHttpClient httpClient = HttpClients.createDefault())
		{
			// A 2 s connect timeout and a 5 s socket timeout bound how long a single probe can
			// block.
			RequestConfig requestConfig = RequestConfig.custom() 
			.setConnectTimeout(2000) 
			.setSocketTimeout(5000).build(); 

			// A HEAD request, so only the status line and headers are transferred.
			HttpRequestBase request =  (HttpRequestBase) RequestBuilder.head().setUri(url).build(); 
			request.setConfig(requestConfig); 
			
			HttpResponse response = execute(httpClient, request);

			//get content-length and compare it with 0             

			//a server may return status code 200 with content-length 0 for a missing resource,
			//so both status code and content-length are checked


			int length=-1;
			Header contentLengthHeader = response.getFirstHeader("Content-Length");
			if(contentLengthHeader != null) {
				length = Integer.parseInt(contentLengthHeader.getValue());
			}
			

			int statusCode = response.getStatusLine().getStatusCode();
			// Examples: 200 with no Content-Length gives true; 200 with length 0 gives false; 404
			// gives false whatever the length.
			result = (statusCode == 200 && (length==-1 || length>0));

			logger.info("Checking if the resource exists in this url: {}, status code:{}, length:{}, result-> {}",url,statusCode, length, result);

		}
		catch(IOException | NumberFormatException e) 
		{
			// Network failures and a non-numeric Content-Length are logged, and the method returns
			// false.
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Executes the request with the given client
	 */
	public HttpResponse execute(CloseableHttpClient httpClient, HttpUriRequest request) throws ClientProtocolException, IOException {
		return httpClient.execute(request);
	}


	public String getWarURL(String nodeAddress, String appName) {
		return "http://"+nodeAddress+":"+serverSettings.getDefaultHttpPort()+"/"+AdminApplication.getWarName(appName);
	}
	
	/**
	 * Tries the given origin address first, then active nodes from the store. Returns the first
	 * URL that passes checkIfResourceExist, or null if none does.
	 */
	public String getFoundWarURL(String nodeAddress, String appName) {
		String warUrl = getWarURL(nodeAddress, appName);
		if(checkIfResourceExist(warUrl)) {
			return warUrl;
		}
		
		int offset = 0;
		int batchSize = 5;
		
		// Pages through active nodes 5 at a time until a page comes back empty. With 7 active
		// nodes, the offsets are 0 (5 nodes), 5 (2 nodes) and 10 (empty), where the loop stops.
		// Each probe can block for several seconds.
		List<ClusterNode> clusterNodes = getClusterStore().getClusterNodes(offset, batchSize);
		do {
			for (ClusterNode clusterNode : clusterNodes)
			{
				String url = getWarURL(clusterNode.getIp(), appName);
				if (checkIfResourceExist(url)) {
					return url;
				}
			}
			offset += batchSize;
			clusterNodes = getClusterStore().getClusterNodes(offset, batchSize);
		}while(!clusterNodes.isEmpty());
		
		return null;
		
	}



	/**
	 * Gets all app settings in DB and deletes, updates or creates
	 * the applications on this node accordingly
	 */
	public void checkAndUpdateAppSettings()
	{
		List<AppSettings> allSettings = getClusterStore().getAllSettings();

		for (AppSettings settingsInMongoDB : allSettings) 
		{
			// Each record has its own try block, so one failing app does not stop reconciliation
			// of the others.
			try {
				String appName = settingsInMongoDB.getAppName();

				IAppSettingsUpdateListener appSettingsListener = settingsListenerMap.get(appName);

				if ("deleted".equals(settingsInMongoDB.getAppStatus())) 
				{
					// Acts only if the app is known locally and a delete listener is registered;
					// otherwise the record is skipped again on every tick.
					deleteApplication(appName, appSettingsListener);
					continue;
				}
				
				if ("installed".equals(settingsInMongoDB.getAppStatus())) 
				{
					if(appSettingsListener != null) //it means app is already created before
					{	
						AppSettings currentAppSettings = appSettingsListener.getCurrentSettings();

						// A newer installation time with war pulling enabled means the app is
						// deleted now. Its map entry is removed, so a later tick treats it as new
						// and sends it through ensureAppExists.
						if (currentAppSettings != null 
								&& settingsInMongoDB.isPullWarFile()
								&& settingsInMongoDB.getAppInstallationTime() > currentAppSettings.getAppInstallationTime() ) 
						{
							logger.info("Application:{} is updated in the cluster, it will be deleted and recreated", appName);
							deleteApplication(appName, appSettingsListener);

						}
						else 
						{
							updateAppSettings(settingsInMongoDB, appName, appSettingsListener);
						}
					}
					else if (createApplistener != null) //it means app is new and is not created before
					{	
						// Runs only for apps with no listener in the map, and only after a create
						// listener has been registered.
						ensureAppExists(settingsInMongoDB, appName);
					}
				}
				else 
				{
					logger.debug("App:{} is marked as to be deleted but app is not deleted. "
							+ "It may already be deleted AppSettingsListener(is null -> {}) or deleteApplistener(is null -> {}) are null", 
							appName, appSettingsListener == null, deleteApplistener == null);
				}

			}
			catch (Exception e) 
			{
				logger.error(ExceptionUtils.getStackTrace(e));
			}
		}

	}

	private void deleteApplication(String appName, IAppSettingsUpdateListener appSettingsListener) {
		
		// The map entry is removed only when deletion actually ran, so the app stays known and is
		// retried while no delete listener is set.
		if(appSettingsListener != null && deleteApplistener != null) {
			logger.info("Deleting application:{} from the node", appName);
			deleteApplistener.deleteApplication(appName);
			settingsListenerMap.remove(appName);
		}
	}

	public void ensureAppExists(AppSettings settings, String appName) throws Exception  {

		// A relative path resolved against the working directory. Whether the folder exists is the
		// only test for whether the app is already installed.
		String appFolderName = "webapps/"+appName;
		File f = new File(appFolderName);
		if (!f.exists()) 
		{
			logger.debug("isPullWarfile enabled in this settings : {}, appName : {} ", settings.isPullWarFile(), settings.getAppName());

			String warUrl = null;
			if(settings.isPullWarFile())
			{
				// The configured origin address is the first candidate; active cluster nodes are
				// tried after it.
				warUrl = getFoundWarURL(settings.getWarFileOriginServerAddress(), settings.getAppName());
				if (warUrl != null) 
				{
					logger.info("Pulling war file from the host : {}",warUrl);
					createApplistener.createApplication(appName, warUrl, settings.getClusterCommunicationKey());
				}
				else {

					// Falls back to a war file in the tmp directory and passes no communication
					// key.
					File warFileInTmpDirectory = AdminApplication.getWarFileInTmpDirectory(AdminApplication.getWarName(settings.getAppName()));
					if (warFileInTmpDirectory != null)
					{
						//no node serves the war file, so fall back to the one in the tmp directory
						logger.info("War file for app:{} is found in the tmp directory, it will be installed", settings.getAppName());

						createApplistener.createApplication(appName, warFileInTmpDirectory.getAbsolutePath(), null);
					}
					else {
						logger.error("War URL for app:{} is not being found in the cluster. It will not be installed", settings.getAppName());
					}
				}
			}
			else
			{
				logger.info("Creating default application for app name {}",appName);
				// Without war pulling, a default application is created with no war source.
				createApplistener.createApplication(appName, null, null);
			}

		}
		else {
			logger.info("Not calling create application for {} because app folder {} already exist", appName, f.getAbsolutePath());
		}

	}

	private void updateAppSettings(AppSettings settings, String appName, @Nonnull IAppSettingsUpdateListener appSettingsListener) {
		
		boolean settingsUpdated = appSettingsListener.settingsUpdated(settings);	
		// A rejected update is only logged; the next tick sends the same settings again.
		if(!settingsUpdated) {
			logger.debug("Application settings - coming from cluster - cannot be updated in this instance for app:{} ", appName);
		}
	}

	public IClusterStore getClusterStore() {
		return clusterStore;
	}

	public void setClusterStore(IClusterStore clusterStore) {
		this.clusterStore = clusterStore;
	}


	public void serverShuttingdown() {
		logger.info("Server is shutting down, node  with ip {} will be droped from Cluster DB", localNode.getIp());
		
		// The timer is cancelled before the node is deleted, so no later tick can re-add the node
		// to the store.
		vertx.cancelTimer(clusterSynchTimer);
		clusterSynchTimer = -1;
		getClusterStore().deleteNode(localNode.getId());
	}


	public ServerSettings getServerSettings() {
		return serverSettings;
	}

	public void setServerSettings(ServerSettings settings) {
		this.serverSettings = settings;
	}

	public void registerSettingUpdateListener(String appName, IAppSettingsUpdateListener listener) {
		// Replaces any listener already registered under the same app name.
		settingsListenerMap.put(appName, listener);
	}
	
	public Map<String, IAppSettingsUpdateListener> getSettingsListenerMap() {
		return settingsListenerMap;
	}

	public void registerCreateAppListener(ICreateAppListener listener) {
		createApplistener = listener;
	}

	public void registerDeleteAppListener(IDeleteAppListener listener) {
		deleteApplistener = listener;
	}
	
	public long getClusterSynchTimer() {
		return clusterSynchTimer;
	}
	
	public OriginServerEndpoint getOriginServerEndpoint() {
		// Created and started on the first call and reused after that. It listens on the
		// configured origin server port.
		if (originServerEndpoint == null) {
			originServerEndpoint = new OriginServerEndpoint(vertx, getServerSettings().getOriginServerPort());
			originServerEndpoint.start();
		}
		return originServerEndpoint;
	}

}
