package io.meltedor.settings;

public class ServerSettings {

	private int defaultHttpPort = 5080;

	public int getDefaultHttpPort() {
		return defaultHttpPort;
	}

	public void setDefaultHttpPort(int defaultHttpPort) {
		this.defaultHttpPort = defaultHttpPort;
	}
}
