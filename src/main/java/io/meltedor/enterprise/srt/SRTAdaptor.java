/*
 * Runs an SRT listener through the libsrt bindings and hands each accepted publisher connection to
 * an SRTStream. setApplicationContext fetches settings and services from Spring, mirrors server
 * scopes into a queue, and then calls start. start binds the server socket, registers the accept
 * callback, listens, creates an epoll set and launches one thread that loops over epoll events.
 * During the handshake, decideAcceptingStream parses the stream id, runs licence, resource, data
 * store, block and publish checks, and registers an SRTStream under the socket number; the epoll
 * thread later accepts that socket, starts the stream and feeds it each received message. Streams
 * leave the socket map through stopAndCloseSrtStream, which also closes the native socket.
 */
package io.meltedor.enterprise.srt;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.enterprise.webrtc.WebSocketEnterpriseHandler;
import io.meltedor.licence.ILicenceService;
import io.meltedor.settings.ServerSettings;
import io.meltedor.shutdown.AMSShutdownManager;
import io.meltedor.shutdown.IShutdownListener;
import io.meltedor.statistic.IStatsCollector;
import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.srt.global.srt;
import org.bytedeco.srt.sockaddr;
import org.bytedeco.srt.srt_listen_callback_fn;
import org.red5.server.api.IServer;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SRTAdaptor implements ApplicationContextAware, IShutdownListener
{

	/**
	 * When this marker is found in the first comma-separated segment of an incoming stream id, the
	 * scope name is taken from just after it instead of from the start of the segment.
	 */
	public static final String HW_ENCODER_PREFIX = "#!::u=";

	private ServerSettings serverSettings;
	public static final String SRT_ADAPTOR_BEAN_NAME = "srtAdaptor";
	private static Logger logger = LoggerFactory.getLogger(SRTAdaptor.class);
	private sockaddr socketAddr;
	/**
	 * Maps a native SRT socket number to its stream. It is concurrent because the listen callback
	 * adds entries, the epoll thread reads and removes them, and shutdown and stopSRTStream
	 * iterate over them.
	 */
	private Map<Integer, SRTStream> socketSRTStreamMap = new ConcurrentHashMap<>();
	private Vertx vertx;
	/**
	 * Scopes known to the server, kept current by the scope listener registered in
	 * setApplicationContext. decideAcceptingStream matches the parsed scope name against these,
	 * and the first match by name wins.
	 */
	private Queue<IScope> scopes = new ConcurrentLinkedQueue<>();
	/**
	 * Keeps the epoll loop running. It is set true in start before the thread launches and false
	 * in stop, after which the loop exits within one wait timeout.
	 */
	private AtomicBoolean run = new AtomicBoolean(false);

	/**
	 * Use callback approach to accept SRT connection
	 */
	private srt_listen_callback_fn callbackFunction =  new srt_listen_callback_fn() {
		
		@Override
		public int call(Pointer opaq, int socket, int hsversion, sockaddr peeraddr, BytePointer streamId) {
						
			// The int returned goes back to libsrt: 0 lets the handshake complete, and SRT_ERROR
			// refuses the connection.
			return decideAcceptingStream(socket, peeraddr, hsversion, streamId);
		}
	};

	/**
	 * Listening socket created in start. The epoll loop tells it apart from client sockets by
	 * comparing against this number.
	 */
	private int srtServerSocket;

	/**
	 * Epoll set that holds the listener and each accepted client socket. It is created in start
	 * and released in stop.
	 */
	private int epollid;

	/*
	 * Epoll event mask the sockets are registered with
	 */
	private int[] listeningEvents;

	private ILicenceService licenceService;

	private IStatsCollector statsCollector;

	/**
	 * Collects the shared beans, then registers the scope listener so the scopes queue already
	 * tracks scope creation and removal before start opens the listener and connections can
	 * arrive.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

		setVertx((Vertx) applicationContext.getBean("vertxCore"));
		serverSettings = (ServerSettings) applicationContext.getBean("ant.media.server.settings");
		licenceService = (ILicenceService) applicationContext.getBean(ILicenceService.BeanName.LICENCE_SERVICE.toString());
		statsCollector = (IStatsCollector) applicationContext.getBean("statsCollector");
		
		IServer server = (IServer) applicationContext.getBean("red5.server");
		server.addListener(new IScopeListener() {

			@Override
			public void notifyScopeRemoved(IScope scope) {
				scopes.remove(scope);
			}

			@Override
			public void notifyScopeCreated(IScope scope) {
				scopes.add(scope);
			}
		});
		
		
		listeningEvents = new int[1];
		// The same mask is used when the listener joins the epoll set in processConnections and
		// when each accepted client joins it in acceptIncomingConnection.
		listeningEvents[0] = 9;

		start();
	}

	/**
	 * Brings the listener up one step at a time and returns false at the first libsrt call that
	 * fails, logging the library's last error. A port of zero skips every step and also returns
	 * false. The epoll thread starts and the shutdown subscription is made only after all steps
	 * succeed.
	 */
	public boolean start() {
		
		boolean result = false;
		
		short srtPortNo = (short) serverSettings.getSrtPort();
		
		if (srtPortNo != 0) 
		{
			logger.info("SRT server is starting for port {}", srtPortNo);
			
			int status = srt.srt_startup();
			if (status < 0) 
			{
				logger.warn("SRT cannot get started error: {}", srt.srt_getlasterror_str().getString());
				return result;	
			}
			srtServerSocket = srt.srt_create_socket();				
			if (srtServerSocket < 0) 
			{
				logger.warn("SRT create socket error: {}", srt.srt_getlasterror_str().getString());
				return result;
			}
			socketAddr = new sockaddr();
			//AF_INET
			socketAddr.sa_family((byte) 2);
			// The port fills the first two bytes of sa_data, high byte first: port 4200 (0x1068)
			// gives 0x10 and then 0x68. The masks keep these bytes right even when the short cast
			// makes a port above 32767 negative.
			socketAddr.sa_data(0, (byte) (srtPortNo >> 8 & 0xFF));
			socketAddr.sa_data(1, (byte) (srtPortNo & 0xFF));
			// The four address bytes that follow the port are left at zero for the bind.
			socketAddr.sa_data(2, (byte) 0);
			socketAddr.sa_data(3, (byte) 0);
			socketAddr.sa_data(4, (byte) 0);
			socketAddr.sa_data(5,(byte)  0);
						
			//Set SRT Socket non-blocking mode (SRTO_RCVSYN)
			if (!setSocketFlag(srtServerSocket, 2, 0)) {
				return false;
			}
			status = srt.srt_bind(srtServerSocket, socketAddr, socketAddr.sizeof());
			if (status < 0) 
			{
				logger.error("SRT bind error: {}", srt.srt_getlasterror_str().getString());
				return result;
			}
			
			// libsrt takes the callback only before the socket listens
			if (srt.srt_listen_callback(srtServerSocket, callbackFunction, null) < 0) {
				logger.error("SRT listen callback error: {}", srt.srt_getlasterror_str().getString());
				return result;
			}
			// Allows a backlog of 100 pending connections.
			status = srt.srt_listen(srtServerSocket, 100);
			if (status < 0)
			{
				logger.error("SRT listen error: {} ", srt.srt_getlasterror_str().getString());
				return result;
			}
			logger.info("SRT server starts listening for port {}", srtPortNo);
			
			epollid  = srt.srt_epoll_create();
			if (epollid < 0) 
			{
				logger.error("Epoll cannot be created for SRT. Error is {}", srt.srt_getlasterror_str().getString());
				return result;
			}
			logger.info("SRT epoll is created");

			
			// run must be true before processConnections starts the thread; otherwise the loop
			// would exit at once.
			run.set(true);
			processConnections();
			AMSShutdownManager.getInstance().subscribe(this);
			result = true;
		}
		else {
			logger.warn("SRT adaptor is not started because SRT Port is Z0");
		}
		return result;
	}

	/**
	 * latency is handed unchanged to SRTO_RCVLATENCY. decideAcceptingStream passes the app's value
	 * in milliseconds and ignores the result.
	 */
	public boolean setReceiveLatency(int socket, int latency) {
		
		//SRTO_RCVLATENCY
		return setSocketFlag(socket, 43, latency);
	}

	/**
	 * Wraps value in a one-int native buffer for srt_setsockflag. On failure it logs the flag,
	 * value, socket and libsrt's last error, and returns false.
	 */
	private static boolean setSocketFlag(int socket, int flag, int value) {
		IntPointer  valuePointer = new IntPointer(1);
		valuePointer.put(value);
		int status = srt.srt_setsockflag(socket, flag, valuePointer, valuePointer.sizeof());
		if (status < 0) 
		{
			logger.error("SRT flag {} can not be set to {} fo {} msg: {}", flag, value, socket, srt.srt_getlasterror_str().getString());
			return false;
		}
		return true;
	}
	
	//Server is shutting down
	@Override
	public void serverShuttingdown() {
		// Streams are stopped before the listener and the epoll set are released.
		for (SRTStream srtStream : socketSRTStreamMap.values())  {
			srtStream.stop();
		}
		
		stop();
	}
	/**
	 * Turns run off first so the epoll thread leaves its loop after the current wait. It then
	 * closes the listener, releases the epoll set and cleans up the library. Each step logs its
	 * own failure and carries on, so later steps still run.
	 */
	public void stop() 
	{
		run.set(false);
		
		if (srt.srt_close(srtServerSocket) != srt.SRT_ERROR) {
			logger.info("SRT socket is closed");
		}
		else {
			logger.warn("Cannot close SRT server socket. The problem is {}", srt.srt_getlasterror_str().getString());
		}
		
		if (srt.srt_epoll_release(epollid) != srt.SRT_ERROR) {		
			logger.info("SRT epoll is released");
		}
		else {
			logger.warn("SRT epoll cannot be released");
		}
		
		if (srt.srt_cleanup() != srt.SRT_ERROR) {
			logger.info("SRT clean up is successful");
		}
		else {
			logger.warn("SRT clean is failed");
		}
	}
	
 
	/**
	 * Adds the listener to the epoll set, then starts a single thread for the event loop. If
	 * adding fails, it logs the error and returns without starting the thread. The two arrays are
	 * shared with that thread: sockets receives the ready socket numbers, and numberOfSockets is
	 * the in/out count.
	 */
	private void processConnections() {
		
		if (srt.SRT_ERROR == srt.srt_epoll_add_usock(epollid, srtServerSocket, listeningEvents)) 
		{
			logger.error("srt_poll_add_usock error ");
			return;
		}

		final int[] sockets = new int[100];
		int[] numberOfSockets = new int[1];

		numberOfSockets[0] = sockets.length;
		
		logger.info("SRT epoll thread is starting");
		new Thread() {
			@Override
			public void run() {
				processEpollEvents(sockets, numberOfSockets);
			}
		}.start();
		
	}
	/**
	 * Waits for epoll events and handles them while the adaptor is running
	 * @param sockets
	 * @param numberOfSockets
	 */
	public void processEpollEvents(int[] sockets, int[] numberOfSockets) 
	{
		while (run.get()) 
		{
			// the wait sets the count to the sockets it wrote: give it the whole array again each time
			numberOfSockets[0] = sockets.length;
			// n is how many ready sockets were written into sockets. A zero or negative result, as
			// on a timeout, skips the loop below.
			int n = waitSRTEpoll(sockets, numberOfSockets);
			
			//Check if there is any update
			for (int i = 0; i < n; i++) 
			{	
				int socket = sockets[i];

				// State is checked first, so a closed, missing or broken socket is removed and
				// closed before anything tries to accept on it or read from it.
				int status = getSRTSocketState(socket);
				if (status == srt.SRTS_CLOSED || status == srt.SRTS_NONEXIST || status == srt.SRTS_BROKEN) {
					stopAndCloseSrtStream(socket, status);
				}
				else if (socket == srtServerSocket) 
				{
					// Read readiness on the listener means a connection is waiting to be accepted.
					acceptIncomingConnection();
				}
				else 
				{
					readData(socket, status);
				}
			}
		}
	}

	/**
	 * The map entry is removed before the stream is stopped. A later call for the same socket
	 * therefore finds no entry, logs a warning and only repeats the native cleanup.
	 */
	public void stopAndCloseSrtStream(int socket, int status) {
		SRTStream srtStream = socketSRTStreamMap.remove(socket);
		if (srtStream != null) {
			logger.info("SRT Source disconnected status= {} and socket:{} stream id:{} scope:{}", status, socket, srtStream.getStreamId(), srtStream.getScope().getName());
			srtStream.stop();
		}
		else {
			logger.warn("SRT stream map does not match any stream for socket:{}", socket);
		}

		clearNativeSocket(socket);
	}

	/**
	 * Takes the socket out of the epoll set before closing it; socket 0 is skipped.
	 */
	public void clearNativeSocket(int socket) 
	{
		if (socket != 0) 
		{
			srt.srt_epoll_remove_usock(epollid, socket);
			
			srt.srt_close(socket);
		}
	}

	
	public int getSRTSocketState(int socket) {
		return srt.srt_getsockstate(socket);
	}

	/**
	 * Only the read set is passed; the write sets and system-socket sets are null. The 100 ms
	 * timeout limits how long the loop waits before it checks run again.
	 */
	public int waitSRTEpoll(int[] sockets, int[] numberOfSockets) {
		return srt.srt_epoll_wait(epollid,
				sockets, numberOfSockets,
				null, null,
				100, //millliseconds
				null, null,
				null, null);
	}
	
	/**
	 * Drains the socket by reading one message per pass into a fresh 2048-byte buffer until the
	 * receive fails. Exactly ret bytes are copied into the array handed to the stream.
	 */
	public void readData(int socket, int status) 
	{
		while (true) 
		{
			byte[] buffer = new byte[2048];
	
			int ret = receiveSRTMessage(socket, buffer);
	
			if (ret == srt.SRT_ERROR) {
			
				// SRT_EASYNCRCV means no data is ready right now, which is the normal end of a
				// drain, so only other errors are logged.
				if (srt.SRT_EASYNCRCV != srt.srt_getlasterror((IntPointer)null)) {
					logger.error("SRT recv message: {}", srt.srt_getlasterror_str().getString());
				}
				return;
			}
			SRTStream srtStream = socketSRTStreamMap.get(socket);
			byte [] data = new byte[ret];
			System.arraycopy(buffer, 0, data, 0, ret);
			// A message on a socket that has no stream in the map is dropped, and the drain stops.
			if (srtStream == null) {
				return;
			}
			
			//false means the stream does not accept new data
			if (!srtStream.add(data)) {
				logger.warn("Closing srt stream:{}/{} because SRT stream is not accepting new data", srtStream.getScope().getName(), srtStream.getStreamId());
				// Closing here also removes the map entry and takes the socket out of epoll, so no
				// further reads are tried on it.
				stopAndCloseSrtStream(socket, status);
				return;
			}

		}
	}

	public int receiveSRTMessage(int socket, byte[] buffer) {
		return srt.srt_recvmsg(socket, buffer, buffer.length);
	}

	/**
	 * The stream looked up here was put in the map by initSRTStream during the handshake callback,
	 * under the same socket number. If the new socket cannot join the epoll set, the stream is
	 * closed with -1 as its status; otherwise the stream is started.
	 */
	public void  acceptIncomingConnection() {
		sockaddr theirAddr = new sockaddr();
		int[] theirAddrSize = new int[1];
		theirAddrSize[0] = theirAddr.sizeof();
		int incomingSocket = acceptSRTSocket(theirAddr, theirAddrSize);
		if (incomingSocket != srt.SRT_ERROR) 
		{
			SRTStream srtStream = socketSRTStreamMap.get(incomingSocket);
			if (srt.SRT_ERROR == srt.srt_epoll_add_usock(epollid, incomingSocket, listeningEvents)) 
			{
				logger.error("SRT socket cannot be added to epoll. Stream id:{} and scope:{} ", srtStream.getStreamId(), srtStream.getScope().getName());
				stopAndCloseSrtStream(incomingSocket, -1);
			}	
			else
			{
				srtStream.start();
				logger.info("Accepted SRT connection stream id:{} and scope:{} and socket:{}", srtStream.getStreamId(), srtStream.getScope().getName(), incomingSocket);
			}
		}
		else {					
			logger.error("Stream cannot be accepted. Nothing more to log");
		}
	}

	/**
	 * srt_accept fills the address and its in/out size. acceptIncomingConnection does not use the
	 * address.
	 */
	public int acceptSRTSocket(sockaddr theirAddr, int[] theirAddrSize) 
	{
		return srt.srt_accept(srtServerSocket, theirAddr, theirAddrSize);
	}

	/**
	 * Returns the flag object itself, so a caller that sets it false stops the epoll loop.
	 */
	public AtomicBoolean getRun() {
		return run;
	}

	public Map<Integer, SRTStream> getSocketSRTStreamMap() {
		return socketSRTStreamMap;
	}
	
	public String extractIpAddress(sockaddr peerAddress) {
		BytePointer addressPointer = peerAddress.sa_data();

		// Skip the first 2 bytes (port bytes)
		addressPointer.position(addressPointer.position() + 2);

		// Extract the IP address bytes
		byte[] ipAddressBytes = new byte[4];
		addressPointer.get(ipAddressBytes);

		// Construct the IP address string
		StringBuilder ipAddressBuilder = new StringBuilder();
		for (byte byteValue : ipAddressBytes) {
			// A byte read as -64 becomes 192 here.
			int unsignedByte = byteValue & 0xFF; // Convert signed byte to unsigned int
			ipAddressBuilder.append(unsignedByte).append('_');
		}
		ipAddressBuilder.setLength(ipAddressBuilder.length() - 1); // Remove the last '_' separator

		return ipAddressBuilder.toString();
	}

	/**
	 * Builds appName/ip from the app set to ingest streams that have no id, for example
	 * LiveApp/192_168_1_5. It returns null when no app is set, which makes decideAcceptingStream
	 * refuse the connection.
	 */
	public String getDefaultStreamId(sockaddr peerAddress) {
		String appName = serverSettings.getAppIngestsSrtStreamsWithoutStreamId();
		//This code should not be executed if appName is null or blank. Just double checked it.
		if (StringUtils.isNotBlank(appName)) {
	        String ipAddress = extractIpAddress(peerAddress);
			return appName + "/" + ipAddress;
		}
		return null;
	}

	/**
	 * Runs as the listen callback during the handshake and returns 0 to accept or SRT_ERROR to
	 * refuse. Any exception is logged and refuses the connection. The finally block closes
	 * whatever pointer streamId holds at that point: the one passed in or the one built from the
	 * default id.
	 */
	public int decideAcceptingStream(int socket, sockaddr peeraddr, int hsversion, BytePointer streamId) {
		try {

			boolean streamIdPopulatedFromIP = false;

			//check stream id is in pattern by regex {ApplicationName}/{StreamId} or /{ApplicationName}/{StreamId}
			String regex = "^/?[^/]+/.+$";
			// An id that is absent, blank or not shaped app/stream is replaced by the
			// address-based default. LiveApp/s1,token=t matches the regex; a plain s1 does not.
			if (streamId == null || streamId.isNull() || 
					StringUtils.isBlank(streamId.getString()) || !Pattern.matches(regex, streamId.getString())) 
				{			
					String defaultId = getDefaultStreamId(peeraddr);
					if (defaultId == null)
					{
						logger.error("There is no stream id in the SRT stream. Not accepting the connection set srt.accept_without_id to override this");
						return srt.SRT_ERROR;
					}
					logger.info("StreamId is not in correct format. It should be '{APP_NAME}/{STREAM_ID},key1=value1,key2=value2'. It will make up a stream id:{}", defaultId);
					streamId = new BytePointer(defaultId);
					// Remembered so that a clash with a live broadcast can be settled with a
					// suffixed id instead of a refusal.
					streamIdPopulatedFromIP = true;
				} 
			
			logger.info("Callback is called hsversion: {}  stream id:  {}", hsversion, streamId.getString());

			// The licence and resource checks run before any parsing.
			if (!canServerAcceptStream(streamId.getString())) {
				return srt.SRT_ERROR;
			}

			if (hsversion != 5) {
				logger.error("ERROR: hsversion expected 5 for stream id:{}", streamId.getString());
				return srt.SRT_ERROR;
			}
			
			/*
			Scope nameSrt publish url:  srt://ip:port?streamId=fullscope/streamid
			E.g.   streamId=LiveApp/stream1

			*/

			String incomingStreamId = streamId.getString();
			// The first comma segment holds the scope and stream id; each later segment is a
			// key=value pair.
			String[] incomingData = incomingStreamId.split(",");

			String scopeName = null;
			String streamIdString = null;
			String token = null;
			String subscriberId = null;
			String subscriberText = null;
			String mainTrackId = null;
			Map<String, String> queryParams = new HashMap<String, String>();

			for (int i = 0; i < incomingData.length; i++) 
			{
				if (i == 0) {
					int scopeOffset = 0;
					// With the marker present, the scope starts right after it; otherwise a single
					// leading slash is skipped.
					int prefixPosition = incomingData[i].indexOf(HW_ENCODER_PREFIX);
					if (prefixPosition != -1) {
						scopeOffset = prefixPosition + HW_ENCODER_PREFIX.length();
					}
					else if (incomingData[i].startsWith("/")) {
						scopeOffset = 1;
					}

					int lastIndexOfSlash = incomingData[i].lastIndexOf("/");
					if (lastIndexOfSlash == -1) {
						logger.error("Stream id is not in correct format. It should be '{APP_NAME}/{STREAM_ID}'. The stream id:{}", streamId.getString());
						return srt.SRT_ERROR;
					}
					// The last slash splits the segment: /LiveApp/s1 gives scope LiveApp and
					// stream s1, while a/b/c gives scope a/b and stream c.
					scopeName = incomingData[i].substring(scopeOffset, lastIndexOfSlash);
					//TODO: we should consider here the case /LiveApp/test
					streamIdString = incomingData[i].substring(lastIndexOfSlash + 1, incomingData[i].length());
				}
				else {
					//j=0, key j=1 value
					String[] keyValuePair = incomingData[i].split("=");
					// String.split drops trailing empty parts, so key= yields one part and a=b=c
					// yields three. Both are skipped with an error log, and neither refuses the
					// connection.
					if (keyValuePair.length != 2) {
						logger.error("Skipping key-value pair. Because it's not in correct format. It should be key1=value1 for streamId:{}", streamId.getString());
					}
					else {

						// The four recognised keys are also kept in their own variables. Every
						// well-formed pair, these included, goes into queryParams, and a repeated
						// key keeps its last value.
						if (keyValuePair[0].equals("token")) {
							token = keyValuePair[1];
						}
						else if (keyValuePair[0].equals("subscriberId")) {
							subscriberId = keyValuePair[1];
						}
						else if (keyValuePair[0].equals("subscriberCode")) {
							subscriberText = keyValuePair[1];
						}	
						else if (keyValuePair[0].equals("mainTrack")) {
							mainTrackId = keyValuePair[1];
						}

						queryParams.put(keyValuePair[0], keyValuePair[1]);
					}
				}
			}

			IScope streamScope = null;
			for (IScope iScope : scopes) 
			{
				if (iScope.getName().equals(scopeName)) {
					streamScope = iScope;
					break;
				}
			}
			if (streamScope == null) {
				logger.error("There is no scope for incoming stream id. Parsed scope: {}, stream id: {} original srt stream id:{}", scopeName, streamIdString, streamId.getString());
				return srt.SRT_ERROR;
			}

			MelteDorApplicationAdapter appInstance = SRTStream.getAppInstance(streamScope);
			DataStore dataStore = appInstance.getDataStore();
			AppSettings appSettings = appInstance.getAppSettings();
			Broadcast broadcast = dataStore.get(streamIdString);
			if (broadcast != null) {
				// An existing broadcast counts as taken when its status is streaming and its
				// origin instance is reported alive.
				if  (							
						(MelteDorApplicationAdapter.isStreaming(broadcast.getStatus()) && MelteDorApplicationAdapter.isInstanceAlive(broadcast.getOriginAdress(), serverSettings.getHostAddress(), serverSettings.getDefaultHttpPort(), streamScope.getName()))
				) {
					// An explicit id is refused, and so is any id when the app accepts only data
					// store streams. Only an address-derived id is moved to a suffixed id, and
					// broadcast is then reloaded for that id.
					if (!streamIdPopulatedFromIP || appSettings.isAcceptOnlyStreamsInDataStore()) {
						logger.error("Sending stream id in use error for stream:{} scope:{}", streamId, scopeName);
						return srt.SRT_ERROR;
					}
					logger.info("Stream id:{} is being used by another stream:. It will try giving suffix index because there is no stream id ", streamIdString);
					//it means that stream is publishing in other srt streams without specifying a stream id 
					streamIdString = getNotBroadcastingStreamId(streamIdString, dataStore);
					broadcast = dataStore.get(streamIdString);
				}
				else if (!WebSocketEnterpriseHandler.isValidStreamDate(broadcast)) {
					logger.error("Stream's date is not valid for stream:{} scope:{}", streamId, scopeName);
					return srt.SRT_ERROR;
				}	
			}
			else if (appSettings.isAcceptOnlyStreamsInDataStore()) {
				logger.error("Stream is not accepted because only streams in data store is accepted for stream:{} scope:{}", streamId, scopeName);
				return srt.SRT_ERROR;
			}

			// The publisher's block status is checked against both the stream and its main track.
			// mainTrackId is null when no mainTrack pair was given.
			if (MelteDorApplicationAdapter.isSubscriberBlocked(dataStore, streamIdString, subscriberId, "publish") ||
					MelteDorApplicationAdapter.isSubscriberBlocked(dataStore, mainTrackId, subscriberId, "publish")) {
				logger.error("Subscriber is blocked for stream id: {} mainTrackId:{} and subscriber id: {}", streamIdString, mainTrackId, subscriberId);

				return srt.SRT_ERROR;
			}

			// The publish check receives the subscriber id, stream id, subscriber code, token and
			// every query parameter; the three remaining arguments are passed as null.
			boolean isAllowedToPublish = WebSocketEnterpriseHandler.isAllowedToPublish(SRTStream.getAppInstance(streamScope), subscriberId,
					streamIdString, subscriberText, token, null, null, null, queryParams);

			if (!isAllowedToPublish) {
				logger.error("Stream is not allowed to publish. Parsed scope: {}, stream id: {}", scopeName, streamIdString);
				return srt.SRT_ERROR;
			}

			int receiveLatency = appSettings.getSrtReceiveLatencyInMs();
			
			setReceiveLatency(socket, receiveLatency);

			
			// The stream is registered under this socket now, but it is only started once the
			// epoll thread accepts the socket.
			initSRTStream(socket, streamIdString, mainTrackId, streamScope, subscriberId, queryParams);

			logger.info("Incoming scope name: {} streamId:{} and socket:{}", scopeName, streamIdString, socket);
			return (0); /* 0 accepts the connection */
		}
		catch(Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		} 
		finally {
			if (streamId != null) {
				streamId.close();
			}
		}
		
		return srt.SRT_ERROR;
	}

	/**
	 * Get not publish stream id by adding suffix index if necessary
	 * If stream id is publishing add suffix and check suffixed one is publishing or not
	 * if that is publishing too, add new suffix index. Return stream id that is not publishing
	 * for the moment
	 * 
	 * @param streamIdString
	 * @param dataStore
	 * @return
	 */
	private String getNotBroadcastingStreamId(String streamIdString, DataStore dataStore) {
		//check stream id is taken
		int i = 1;
		String tmpStreamStreamId;
		Broadcast broadcast;
		// Tries s_1, s_2 and so on, stopping at the first id that has no record or whose record is
		// not streaming. If s_1 and s_2 are both streaming, it returns s_3. The unsuffixed id is
		// never returned.
		do {
			tmpStreamStreamId = streamIdString + "_" + i;
			broadcast = dataStore.get(tmpStreamStreamId);
			i++;
		}
		while (broadcast != null && MelteDorApplicationAdapter.isStreaming(broadcast.getStatus()));
		

		return tmpStreamStreamId;
	}
	
	/**
	 * Refuses when the licence is suspended or the stats collector reports too little free
	 * resource, and logs which of the two applied.
	 */
	public boolean canServerAcceptStream(String streamId) {
		if (licenceService.isLicenceSuspended()) {
			logger.error("License is suspended. Not accepting the stream:{}", streamId);
			return false;
		}

		if (!statsCollector.enoughResource()) {
			logger.error("Not accepting stream({}) because there is high resource usage in the server ", streamId);
			return false;
		}
		
		return true;
	}

	/**
	 * Creates the stream with a listener that routes its stop back through stopAndCloseSrtStream,
	 * so the map entry and the native socket are cleared when the stream stops. The stream goes
	 * into the map before its setters run, and it is not started here.
	 */
	public SRTStream initSRTStream(int socket, String streamIdString, String mainTrackId, IScope streamScope, String subscriberId, Map<String, String> queryParams) {
		SRTStream srtStream = new SRTStream(socket, new SRTStream.IStatusListener() {
			
			@Override
			public void streamStopped(int socket) {
				stopAndCloseSrtStream(socket, -1);
			}
		});
		
		socketSRTStreamMap.put(socket, srtStream);
		srtStream.setVertx(vertx);
		srtStream.setStreamId(streamIdString);
		srtStream.setMainTrackId(mainTrackId);
		srtStream.setScope(streamScope);
		srtStream.setSubscriberId(subscriberId);
		srtStream.setQueryParams(queryParams);
		return srtStream;
	}

	public Queue<IScope> getScopes() {
		return scopes;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}
	
	/**
	 * Stop the srt streams with the given stream id and matching subscriber id
	 * 
	 * @param streamId
	 * @param subscriberId
	 * @return
	 */
	public boolean stopSRTStream(String streamId, String subscriberId) 
	{
		boolean result = false;
		// Iteration over a ConcurrentHashMap tolerates entries being removed during the loop.
		// Every stream with this id is checked, so more than one can be stopped, and the result is
		// true if any was stopped.
		for (SRTStream srtStream : socketSRTStreamMap.values()) {
			if (srtStream.getStreamId().equals(streamId)) 
			{	
				boolean stopStreaming = MelteDorApplicationAdapter.isSubscriberIdMatching(subscriberId, srtStream.getSubscriberId());
				if (stopStreaming) {
					srtStream.stop();
					result = true;	
				}
				else {
					logger.info("Not stopping the stream {} because subscriberId {} does not match with srtStream's subscriberId {}", streamId, subscriberId, srtStream.getSubscriberId());
				}
			}
		}
		
		return result;
	}

	public void setLicenceService(ILicenceService licenceService) {
		this.licenceService = licenceService;
	}

	public void setStatsCollector(IStatsCollector statsCollector) {
		this.statsCollector = statsCollector;
	}

}
