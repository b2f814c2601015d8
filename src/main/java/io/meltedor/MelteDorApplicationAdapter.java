package io.meltedor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.meltedor.analytic.model.PublishStatsEvent;
import io.meltedor.enterprise.adaptive.EncoderAdaptor;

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

	/** the encoder adaptors of the live streams */
	private final List<EncoderAdaptor> encoderAdaptorList = new CopyOnWriteArrayList<>();

	public void muxAdaptorAdded(EncoderAdaptor encoderAdaptor) {
		encoderAdaptorList.add(encoderAdaptor);
	}

	public void muxAdaptorRemoved(EncoderAdaptor encoderAdaptor) {
		encoderAdaptorList.remove(encoderAdaptor);
	}

	/**
	 * The publisher's latest stats: warns while the server does not keep up with it (frames waiting to be
	 * encoded or dropped)
	 */
	public void setQualityParameters(String streamId, PublishStatsEvent stats, long updateTimeMs) {
		if (stats.getInputQueueSize() > 2 || stats.getDroppedFrameCountInEncoding() > 0 || stats.getDroppedPacketCountInIngestion() > 0) {
			logger.warn("Stream:{} is not kept up with: input queue:{} encoding queue:{} dropped in encoding:{} dropped in ingestion:{}",
					streamId, stats.getInputQueueSize(), stats.getEncodingQueueSize(), stats.getDroppedFrameCountInEncoding(),
					stats.getDroppedPacketCountInIngestion());
		}
		else {
			logger.debug("Stream:{} quality is good at {}", streamId, updateTimeMs);
		}
	}
}
