/*
 * Tomcat valve that, for a streaming request whose broadcast is live on another cluster node,
 * fetches the requested file from that origin node into the local webapps directory and then
 * passes the request down the pipeline. invoke classifies the URI, resolves the broadcast through
 * a cache that is reread from the data store, compares the origin address against this node's
 * addresses, and calls downloadRequestedFile. Repeat downloads of one URI are limited by its last
 * download time and by a set of URIs in progress with per-URI locks that later requesters wait on.
 * Files are written through a .tmp file that is then moved into place, while .m4s segments
 * download on a Vert.x worker and feed the chunked cache as atoms arrive.
 */
package io.meltedor.enterprise.cluster;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.AppSettings;
import io.meltedor.cluster.IHttpLiveStreamValve;
import io.meltedor.datastore.db.IDataStoreFactory;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.enterprise.security.TokenService;
import io.meltedor.servlet.IChunkedCacheManager;
import io.meltedor.servlet.cmafutils.AtomParser;
import io.meltedor.servlet.cmafutils.IParser;
import io.meltedor.settings.ServerSettings;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ConcurrentHashSet;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;

public class HttpLiveStreamValve extends ValveBase implements IHttpLiveStreamValve{

	/**
	 * Query parameter that carries the requesting node's address; a request whose value equals
	 * this node's own address is handled locally, so a node does not fetch from itself.
	 */
	private static final String HOST_QUERY_PARAMETER = "hostAddress";
	private Logger logger = LoggerFactory.getLogger(HttpLiveStreamValve.class);
	/**
	 * Request URI mapped to the time setLastDownloadTime recorded after downloadFile returned;
	 * downloadRequestedFile reads it to skip refetching a file that is still fresh.
	 */
	private Map<String, Long> lastDownloadTimeMap = new ConcurrentHashMap<>();
	/**
	 * URIs with a download running; the membership check and the add happen together under the
	 * lock field.
	 */
	private Set<String> downloadInProgress = new ConcurrentHashSet<>();
	/**
	 * Lock for each non-.m4s URI being downloaded, held by the downloading thread until the file
	 * is in place; waiting threads lock and unlock it only to block until then.
	 */
	private Map<String, ReentrantLock> lockMap = new ConcurrentHashMap<>();
	/**
	 * Replaced by the server settings' default HTTP port on each request that finds them, and used
	 * by getURL for every origin URL.
	 */
	private int httpPort = 5080;
	/**
	 * Shared by every download through httpContext, so cookies set by origin responses are sent on
	 * later requests even though each download creates a new client.
	 */
	CookieStore cookieStore = new BasicCookieStore();
	HttpContext httpContext = new BasicHttpContext();
	private Map<String, Broadcast> broadcastMap = new ConcurrentHashMap<>();
	private Map<String, Long> broadcastLastSynchTime = new ConcurrentHashMap<>();
	/**
	 * Created lazily by getDeletionManager.
	 */
	HLSFileDeletionManager deletionManager;
	private Object lock = new Object();

	@Override
	protected synchronized void startInternal() throws LifecycleException {
		// Attaches the cookie store before any request passes, because handleHttpConnection hands
		// this same context to every execute call.
		httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
		super.startInternal();

	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {

		logger.trace("request uri:{}", request.getRequestURI());
		
		// -1 marks a URI that is not a streaming request, which is passed on untouched.
		int typeOfRequest = RequestInfoUtils.defineType(request.getRequestURI());
		if (typeOfRequest == -1) {
			logger.debug("incoming request({}) is not a streaming request.", request.getRequestURI());
			getNext().invoke(request, response);
			return;
		}

		// When this context is null or not running, only the else branch's log line runs and the
		// request is not passed to the next valve.
		ConfigurableWebApplicationContext context = (ConfigurableWebApplicationContext) request.getServletContext()
				.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		
		if (context != null && context.isRunning()) 
		{
			AppSettings appSettings = getAppSettings(context);

			RequestInfo reqInfo = new RequestInfo(request.getRequestURI(), appSettings);

			if (reqInfo.getStreamId() == null) {
				logger.debug("incoming request seems to be a streaming request bu stream id is null.");
				getNext().invoke(request, response);
				return;
			}

			String hostAddress = null;
			// Reading the settings also overwrites the shared httpPort field, which changes the
			// port for all later origin URLs.
			if (context.containsBean("ant.media.server.settings")) 
			{
				ServerSettings serverSettings = (ServerSettings) context.getBean("ant.media.server.settings");
				httpPort = serverSettings.getDefaultHttpPort();
				hostAddress = serverSettings.getHostAddress();
			} 
			else {
				logger.info("No ServerSettings bean for stream {}", request.getRequestURI());

			}

			Broadcast broadcast = getBroadcast(context, reqInfo.getStreamId());
			
			String originAddress = null;
			if(broadcast != null) {

				// Only a streaming broadcast yields an origin address; otherwise originAddress
				// stays null and the blank check below forwards the request as is.
				if (MelteDorApplicationAdapter.isStreaming(broadcast.getStatus())) 
				{
					originAddress = getBroadcastOriginAddress(broadcast);
					request.setAttribute("broadcast", broadcast);
				}
				else {
					logger.info("Broadcast is not streaming for stream: {} and url:{}"
							, reqInfo.getStreamId(), request.getRequestURI());
				}
			}
			else {
				logger.debug("No broadcast for stream: {}", reqInfo.getStreamId());
			}

			if (StringUtils.isBlank(originAddress)) 
			{
				if(broadcast == null) {
					logger.info("Broadcast is null for stream:{} and url:{}", 
							reqInfo.getStreamId(), request.getRequestURI());
				}
				else {
					logger.info("Broadcast has no origin address or it's not streaming for stream:{} and url:{}", 
							reqInfo.getStreamId(), request.getRequestURI());
				}
				getNext().invoke(request, response);
				return;
			}

			final String hostAddressQueryParameter = request.getParameter(HOST_QUERY_PARAMETER);
			if (!originAddress.equals(request.getLocalAddr()) && 
					!originAddress.equals(ServerSettings.getLocalHostAddress()) &&
					!originAddress.equals(hostAddress) &&
					!ServerSettings.getLocalHostAddress().equals(hostAddressQueryParameter)) 
			{
				// For non-.m4s files this call returns after the file is written, so the next
				// valve finds it on disk; .m4s segments are still downloading on a worker when it
				// returns.
				downloadRequestedFile(reqInfo, originAddress, (Vertx)context.getBean("vertxCore"),
						(IChunkedCacheManager)context.getBean("chunked.cache.manager"), appSettings.getClusterCommunicationKey());
				getNext().invoke(request, response);
				return;
			}
			else {
				logger.debug("Request comes to origin stream:{} origin:{} local address:{} host query:{}", 
						request.getRequestURI(), originAddress, ServerSettings.getLocalHostAddress(), hostAddressQueryParameter);
			}
			getNext().invoke(request, response);
			return;
		}
		else {
			logger.info("Context is not ready yet for request: {}", request.getRequestURI());
		}
	}

	public String getBroadcastOriginAddress(Broadcast broadcast) {
		return broadcast != null ? broadcast.getOriginAdress() : null;
	}
	
	/**
	 * Interval after which a cached broadcast is reread from the data store.
	 */
	public static int getBroadcastReadTimeOutMs() {
		return 10000;
	}

	/**
	 * A cache miss reads from the data store; a hit is reread once more than 10000 ms have passed
	 * since its last read. Example: read at t=0, a request at t=10001 reads it again. A result
	 * that is missing or not "broadcasting" is removed from the cache but still returned to this
	 * caller.
	 */
	@Nullable
	public Broadcast getBroadcast(ConfigurableWebApplicationContext context, String streamId) {
		Broadcast broadcast = broadcastMap.get(streamId);					
		
		if (broadcast == null) {
			broadcast = getAndUpdateBroadcast(context, streamId);
		}
		else {
			//broadcast exist in the map, check if it's time to update it
			Long lastSynchTime = broadcastLastSynchTime.get(streamId);
			//Fetch the broadcast from the datastore periodically to check if it's deleted or transferred to the another node
			if (lastSynchTime != null && System.currentTimeMillis() > lastSynchTime + getBroadcastReadTimeOutMs()) {
				broadcast = getAndUpdateBroadcast(context, streamId);
			}
			
			if (broadcast == null || !"broadcasting".equals(broadcast.getStatus())) 
			{
				//Drop broadcasts that are missing or not broadcasting from the cache
				broadcastMap.remove(streamId);
				broadcastLastSynchTime.remove(streamId);
			}
		}
		return broadcast;
	}

	/**
	 * Returns null when the context has no "app.settings" bean.
	 */
	public AppSettings getAppSettings(ConfigurableWebApplicationContext context) {

		AppSettings appSettings = null;

		if (context.containsBean("app.settings")) {
			appSettings = context.getBean("app.settings", AppSettings.class);
		}
		return appSettings;
	}

	/**
	 * Only a non-null result is cached with its read time, so a stream that has vanished keeps its
	 * old entry until getBroadcast removes it. Returns null when the "dataStoreFactory" bean is
	 * not an IDataStoreFactory.
	 */
	public Broadcast getAndUpdateBroadcast(ConfigurableWebApplicationContext context, String streamId) {
		Object object = context.getBean("dataStoreFactory");
		if (object instanceof IDataStoreFactory) 
		{
			IDataStoreFactory dbFactory = (IDataStoreFactory)object;
			Broadcast broadcast = dbFactory.getDataStore().get(streamId);
			if (broadcast != null) {
				broadcastMap.put(streamId, broadcast);
				broadcastLastSynchTime.put(streamId, System.currentTimeMillis());
			}
			return broadcast;
		}
		return null;
	}

	public String getURL(String hostName, String requestURI, String query) {
		return "http://" + hostName + ":" + httpPort + requestURI + "?" + query;
	}
	
	/**
	 * The url is parsed as a request URI by RequestInfo, so it must have the same path form that
	 * invoke receives.
	 */
	public void downloadRequestedFileFromUrl(String url, AppSettings appSettings, String hostName, Vertx vertx, IChunkedCacheManager iChunkedCacheManager, String jwtSecretKey) {
		RequestInfo requestInfo = new RequestInfo(url, appSettings);
		
		downloadRequestedFile(requestInfo, hostName, vertx, iChunkedCacheManager, jwtSecretKey);
	}

	public void downloadRequestedFile(RequestInfo reqInfo, String hostName, Vertx vertx, IChunkedCacheManager iChunkedCacheManager, String jwtSecretKey) {
		String requestURI = reqInfo.getRequestURI();
		// The local copy mirrors the request URI under webapps, resolved against the working
		// directory.
		File file = new File("webapps" + reqInfo.getRequestURI());
		
		// Token for playing this stream, expiring 30000 ms from now, sent to the origin in the
		// ClusterAuthorization header.
		String jwtToken = TokenService.generateJwtToken(jwtSecretKey, reqInfo.getStreamId(), System.currentTimeMillis() + 30000, "play");
		
		// A file not yet on disk is always fetched.
		if (!file.exists()) {
			String url = getURL(hostName, requestURI, HOST_QUERY_PARAMETER + "=" + ServerSettings.getLocalHostAddress());

			downloadFile(vertx, url, file, requestURI, iChunkedCacheManager, jwtToken);
			setLastDownloadTime(reqInfo);
		}
		else {
			Long lastDownloadTime = getLastDownloadTime(reqInfo);
			long now = System.currentTimeMillis();
			// A DASH manifest counts as stale after 100 ms, any other file after 1000 ms. Example:
			// last download at t=5000, a non-manifest request at t=5800 skips, one at t=6000
			// downloads again.
			long expireTime = reqInfo.getType() == RequestInfoUtils.TYPE_DASH_MANIFEST ? 100 : 1000;
			if (lastDownloadTime == null || now >= (lastDownloadTime + expireTime)) 
			{
				String url = getURL(hostName, requestURI, HOST_QUERY_PARAMETER+"=" + ServerSettings.getLocalHostAddress());
				downloadFile(vertx, url, file, requestURI, iChunkedCacheManager, jwtToken);
				setLastDownloadTime(reqInfo);
			}
			else {
				logger.debug("File({}) will not be downloaded because it's not expired last download time:{} current time: {}", 
						file.getAbsolutePath(), lastDownloadTime, now);
			}
		}
		// The URI is registered with the deletion manager whether or not a download happened in
		// this call.
		getDeletionManager(vertx).addNewFile(requestURI);

	}

	private void setLastDownloadTime(RequestInfo reqInfo) 
	{
		lastDownloadTimeMap.put(reqInfo.getRequestURI(), System.currentTimeMillis());
	}

	private Long getLastDownloadTime(RequestInfo reqInfo) 
	{
		return lastDownloadTimeMap.get(reqInfo.getRequestURI());
	}

	/**
	 * A new client per download; handleHttpConnection closes it, while cookies live on in the
	 * shared httpContext.
	 */
	public CloseableHttpClient getHttpClient() {
		return HttpClients.createDefault();
	}

	/**
	 * The first caller for a URI marks it in progress and performs the download; callers arriving
	 * meanwhile wait on that URI's lock when one exists, or return at once for .m4s files, which
	 * never get one.
	 */
	public void downloadFile(Vertx vertx, String url, File file, String requestURI, IChunkedCacheManager iChunkedCacheManager, String jwtToken) {
		boolean inProgress;
		ReentrantLock downloadLock = null;
		synchronized (lock) {
			inProgress = downloadInProgress.contains(requestURI);
			if (inProgress) {
				downloadLock = lockMap.get(requestURI);
			}
			else {
				downloadInProgress.add(requestURI);
			}

			if (!inProgress && ! file.getAbsolutePath().endsWith(".m4s")) 
			{			
				synchronized (lockMap) {
					ReentrantLock reentrantLock = new ReentrantLock();
					lockMap.put(requestURI, reentrantLock);
					// The lock is taken before the monitor is released, so a waiter that fetches
					// it from lockMap always blocks until the download ends.
					reentrantLock.lock();
				}
			}
			
		}
		
		if (inProgress) {
			// wait for the download of this file outside the lock, the downloads of the other files go on meanwhile
			if (downloadLock != null) {
				long startTime = System.currentTimeMillis();
				logger.info("Requesting a file to being downloaded: {} it'll wait until download has finished", requestURI);
					// Acquiring succeeds only after the downloading thread unlocks; the lock is
					// released right away because the waiter only needs to know the file is done.
					downloadLock.lock();
					downloadLock.unlock();
				long waitTime = System.currentTimeMillis() - startTime;
				logger.info("Total wait time for the download of {} is {}ms", requestURI, waitTime);
			}
			return;
		}
		
		if (file.getAbsolutePath().endsWith(".m4s")) {
			// The cache entry is created before the parser can append atoms to it, letting readers
			// consume the segment while it is still arriving.
			iChunkedCacheManager.addCache(file.getAbsolutePath());
			IParser atomParser = new AtomParser((atom) -> {
				iChunkedCacheManager.append(file.getAbsolutePath(), atom);
			});

			// Passing false lets segment downloads run in parallel on worker threads, and this
			// method returns before the download finishes.
			vertx.executeBlocking(() -> {
				try {
					handleHttpConnection(url, file, atomParser, jwtToken);
					iChunkedCacheManager.removeCache(file.getAbsolutePath());
					// These removals run only if handleHttpConnection and removeCache complete
					// without throwing.
					downloadInProgress.remove(requestURI);
					
				}
				catch(Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
				return null;
			}, false);
		}
		else {
			// Non-segment files use the mock parser, so only the file is written and the chunked
			// cache is not fed.
			handleHttpConnection(url, file, new AtomParser.MockAtomParser(), jwtToken);
			// the lock goes before the file leaves the downloads in progress, so a download of it that starts after keeps its own lock
			synchronized (lockMap) {
				if (lockMap.containsKey(requestURI)) {
					ReentrantLock reentrantLock = lockMap.remove(requestURI);
					reentrantLock.unlock();
				}
			}
			downloadInProgress.remove(requestURI);
		}
		
	}

	/**
	 * Connect timeout is 2500 ms and socket timeout 5000 ms. A status below 400 streams the body
	 * in 2048-byte reads, each passed to the parser and then appended to the .tmp file; any other
	 * status is only logged and writes nothing.
	 */
	public void handleHttpConnection(String url, File file, IParser atomParser, String jwtToken) {
		int timeoutMillis = 5000;
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(timeoutMillis/2)
				.setSocketTimeout(timeoutMillis)
				.build();

		File tmpFile = new File(file.getAbsolutePath()+".tmp");
		try (CloseableHttpClient httpClient = getHttpClient()) 
		{
			HttpGet httpget = new HttpGet(url);
			logger.info("url to download {}", url);
			httpget.setConfig(requestConfig);
			httpget.addHeader("ClusterAuthorization", jwtToken);
			try (CloseableHttpResponse response = httpClient.execute(httpget, httpContext);
					InputStream inputStream = response.getEntity().getContent();)
			{
				if (response.getStatusLine().getStatusCode() < 400) 
				{
					tmpFile.getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(tmpFile);) 
					{
						byte[] data = new byte[2048];
						int length = 0;
						while ((length = inputStream.read(data, 0, data.length)) != -1) {
							atomParser.parse(data, 0, length);
							fos.write(data, 0, length);
						}
					} 
				}
				else {
					logger.warn("Response is {} for downloading file: {}", response.getStatusLine().getStatusCode(), url);
				}
			}
		} 
		catch (Exception e) {
			logger.error(e.getMessage());
			// a download that broke off midway is not moved over the file
			tmpFile.delete();
		}
		finally {

			// Moving with REPLACE_EXISTING and ATOMIC_MOVE swaps the finished file in at once, so
			// readers see either the old file or the complete new one.
			if (tmpFile.exists()) {
				try {
					Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Creation is not synchronized; the Vertx instance of the first call is the one the manager
	 * keeps.
	 */
	public HLSFileDeletionManager getDeletionManager(Vertx vertx) {
		if (deletionManager == null) {
			deletionManager = new HLSFileDeletionManager(vertx);
		}
		return deletionManager;
	}
	
	/**
	 * Returns the live cache map itself, so changes made through it affect lookups in
	 * getBroadcast.
	 */
	public Map<String, Broadcast> getBroadcastMap() {
		return broadcastMap;
	}
	
	/**
	 * Returns the live map of read times that getBroadcast uses to decide when to reread a
	 * broadcast.
	 */
	public Map<String, Long> getBroadcastLastSynchTime() {
		return broadcastLastSynchTime;
	}
	



}
