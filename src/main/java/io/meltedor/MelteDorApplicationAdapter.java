package io.meltedor;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MelteDorApplicationAdapter {

	private static Logger logger = LoggerFactory.getLogger(MelteDorApplicationAdapter.class);

	private IScope scope;
	private AppSettings appSettings;

	public boolean appStart(IScope app) {
		this.scope = app;
		logger.info("Application {} started", app.getName());
		return true;
	}

	public IScope getScope() {
		return scope;
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}
}
