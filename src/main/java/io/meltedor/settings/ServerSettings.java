package io.meltedor.settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.Logging;

/**
 * hostAddress defaults to this host's resolved address, which is fixed when the first
 * ServerSettings is made.
 */
public class ServerSettings {

	private static Logger logger = LoggerFactory.getLogger(ServerSettings.class);

	/**
	 * Shared by all instances and resolved at most once, on the first call.
	 */
	private static String localHostAddress;

	/** The address other nodes of the cluster reach this node at */
	private String hostAddress = getLocalHostAddress();

	/** The port of the origin endpoint the edges pull streams from */
	private int originServerPort = 5000;

	private int defaultHttpPort = 5080;

	/**
	 * The licence key the licence service checks
	 */
	private String licenceKey;

	/**
	 * Proxy ("host:port") to reach the licence server through; null for none
	 */
	private String proxyAddress;

	/**
	 * Local licence servers, "ip[:port]" comma separated (licence type local_server)
	 */
	private String localLicenceServerIps;

	public int getDefaultHttpPort() {
		return defaultHttpPort;
	}

	public void setDefaultHttpPort(int defaultHttpPort) {
		this.defaultHttpPort = defaultHttpPort;
	}

	public String getLicenceKey() {
		return licenceKey;
	}

	public void setLicenceKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public String getLocalLicenceServerIps() {
		return localLicenceServerIps;
	}

	public void setLocalLicenceServerIps(String localLicenceServerIps) {
		this.localLicenceServerIps = localLicenceServerIps;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public int getOriginServerPort() {
		return originServerPort;
	}

	public void setOriginServerPort(int originServerPort) {
		this.originServerPort = originServerPort;
	}

	/**
	 * The address of this host (the loopback address if the host name does not resolve)
	 */
	public static String getLocalHostAddress() {
		// Once cached, the address never changes, even if the host's network does.
		if (localHostAddress == null) {
			try {
				// The host name is resolved, so the result depends on the host name's entry, not
				// on a chosen interface.
				localHostAddress = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e) {
				logger.warn("Host name does not resolve, using the loopback address: {}", e.getMessage());
				// Other nodes cannot reach a loopback address, so hostAddress must be set
				// explicitly on such a host.
				localHostAddress = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		return localHostAddress;
	}

	/** The node group of this node: edges pull a stream from an origin in their own group (or the global one) */
	private String nodeGroup = "default";

	/** The public name or address put in this server's ICE candidates when the application asks for it; empty: none */
	private String serverName = "";

	/** The log level of the WebRTC engine */
	private Logging.Severity webRTCLogLevel = Logging.Severity.LS_WARNING;


	public String getNodeGroup() {
		return nodeGroup;
	}

	public void setNodeGroup(String nodeGroup) {
		this.nodeGroup = nodeGroup;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public Logging.Severity getWebRTCLogLevel() {
		return webRTCLogLevel;
	}

	public void setWebRTCLogLevel(Logging.Severity webRTCLogLevel) {
		this.webRTCLogLevel = webRTCLogLevel;
	}

	/** The UDP port SRT publishers send to; 0 turns SRT ingest off */
	private int srtPort = 4200;

	/** The application SRT streams without a stream id go to (as {app}/{a_b_c_d}); blank refuses them */
	private String appIngestsSrtStreamsWithoutStreamId;

	public int getSrtPort() {
		return srtPort;
	}

	public void setSrtPort(int srtPort) {
		this.srtPort = srtPort;
	}

	public String getAppIngestsSrtStreamsWithoutStreamId() {
		return appIngestsSrtStreamsWithoutStreamId;
	}

	public void setAppIngestsSrtStreamsWithoutStreamId(String appIngestsSrtStreamsWithoutStreamId) {
		this.appIngestsSrtStreamsWithoutStreamId = appIngestsSrtStreamsWithoutStreamId;
	}
}
