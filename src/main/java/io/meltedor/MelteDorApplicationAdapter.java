package io.meltedor;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;

import io.meltedor.cluster.IClusterNotifier;

public class MelteDorApplicationAdapter implements IAppSettingsUpdateListener {

	private static Logger logger = LoggerFactory.getLogger(MelteDorApplicationAdapter.class);

	private IScope scope;
	private AppSettings appSettings;

	public boolean appStart(IScope app) {
		this.scope = app;
		ApplicationContext context = app.getContext().getApplicationContext();
		if (context.containsBean(IClusterNotifier.BEAN_NAME)) {
			((IClusterNotifier) context.getBean(IClusterNotifier.BEAN_NAME)).registerSettingUpdateListener(appSettings.getAppName(), this);
		}
		logger.info("Application {} started", app.getName());
		return true;
	}

	public static boolean isStreaming(String status) {
		return "broadcasting".equals(status);
	}

	@Override
	public AppSettings getCurrentSettings() {
		return appSettings;
	}

	/**
	 * Takes the settings saved in the cluster DB by another node
	 */
	@Override
	public boolean settingsUpdated(AppSettings settings) {
		BeanUtils.copyProperties(settings, appSettings);
		logger.debug("Settings of {} are updated from the cluster", settings.getAppName());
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
