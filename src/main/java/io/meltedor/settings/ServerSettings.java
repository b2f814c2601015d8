package io.meltedor.settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerSettings {

	private static String localHostAddress;

	/** The address other nodes of the cluster reach this node at */
	private String hostAddress = getLocalHostAddress();

	/** The port of the origin endpoint the edges pull streams from */
	private int originServerPort = 5000;

	private int defaultHttpPort = 5080;

	public int getDefaultHttpPort() {
		return defaultHttpPort;
	}

	public void setDefaultHttpPort(int defaultHttpPort) {
		this.defaultHttpPort = defaultHttpPort;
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
	 * The address of this machine as its name resolves
	 */
	public static String getLocalHostAddress() {
		if (localHostAddress == null) {
			try {
				localHostAddress = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e) {
				localHostAddress = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		return localHostAddress;
	}
}
