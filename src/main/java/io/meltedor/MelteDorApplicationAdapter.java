package io.meltedor;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.red5.server.api.IContext;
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
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.IDataStoreFactory;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.BroadcastUpdate;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.settings.ServerSettings;

public class MelteDorApplicationAdapter implements IAppSettingsUpdateListener {

	private static Logger logger = LoggerFactory.getLogger(MelteDorApplicationAdapter.class);

	private IScope scope;
	private AppSettings appSettings;

	/**
	 * When the cluster notifier bean exists, setAppSettings must have been called first, since the
	 * listener is registered under appSettings' appName. Without that bean nothing is registered,
	 * and cluster updates never reach this adapter.
	 */
	public boolean appStart(IScope app) {
		this.scope = app;
		ApplicationContext context = app.getContext().getApplicationContext();
		if (context.containsBean(IClusterNotifier.BEAN_NAME)) {
			((IClusterNotifier) context.getBean(IClusterNotifier.BEAN_NAME)).registerSettingUpdateListener(appSettings.getAppName(), this);
		}
		logger.info("Application {} started", app.getName());
		return true;
	}

	/**
	 * Null-safe: a null status is not streaming. The match is exact and case-sensitive.
	 */
	public static boolean isStreaming(String status) {
		return BROADCAST_STATUS_BROADCASTING.equals(status);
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
		// Copies into the existing object, so everyone holding getAppSettings sees the new values.
		// The copy is shallow: lists and maps such as encoderSettings become the incoming object's
		// own, and dbId and appName are copied too.
		BeanUtils.copyProperties(settings, appSettings);
		logger.debug("Settings of {} are updated from the cluster", settings.getAppName());
		// Always reports success.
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

	public static final String BROADCAST_STATUS_BROADCASTING = "broadcasting";

	public static final String BROADCAST_STATUS_FINISHED = "finished";

	public static final String SERVER_SETTINGS_BEAN = "ant.media.server.settings";

	public IContext getContext() {
		return scope.getContext();
	}

	public DataStore getDataStore() {
		return ((IDataStoreFactory) getContext().getBean("dataStoreFactory")).getDataStore();
	}

	/**
	 * A broadcast the server makes for a stream it was not told of before (zombi: deleted when it ends)
	 */
	public static Broadcast createZombiBroadcast(String streamId, String streamName, String status, String publishType,
			String mainTrackStreamId, String metaData, String role) {
		// Sets no times and no origin address; saveBroadcast and saveMainBroadcast add what they
		// need.
		Broadcast broadcast = new Broadcast();
		broadcast.setStreamId(streamId);
		broadcast.setName(streamName);
		broadcast.setStatus(status);
		broadcast.setPublishType(publishType);
		broadcast.setMainTrackStreamId(mainTrackStreamId);
		broadcast.setMetaData(metaData);
		broadcast.setRole(role);
		broadcast.setZombi(true);
		return broadcast;
	}

	/**
	 * Saves a zombi broadcast for a stream that is published without being created first
	 * @return the saved broadcast, null if it is not saved
	 */
	public static Broadcast saveUndefinedBroadcast(String streamId, String streamName, MelteDorApplicationAdapter appAdapter,
			String status, long absoluteStartTimeMs, String publishType, String mainTrackStreamId, String metaData, String role) {
		Broadcast broadcast = createZombiBroadcast(streamId, streamName, status, publishType, mainTrackStreamId, metaData, role);
		broadcast.setAbsoluteStartTimeMs(absoluteStartTimeMs);
		return saveBroadcast(broadcast, appAdapter);
	}

	/**
	 * Saves the broadcast as published on this node (its origin address is this node's)
	 * @return the saved broadcast, null if it is not saved
	 */
	public static Broadcast saveBroadcast(Broadcast broadcast, MelteDorApplicationAdapter appAdapter) {
		try {
			ServerSettings serverSettings = (ServerSettings) appAdapter.getContext().getBean(SERVER_SETTINGS_BEAN);
			broadcast.setOriginAdress(serverSettings.getHostAddress());
			// One timestamp serves both fields, so a new broadcast starts with date equal to
			// updateTime.
			long now = System.currentTimeMillis();
			broadcast.setDate(now);
			broadcast.setUpdateTime(now);
			// The broadcast is changed before the save. On failure the caller's object still
			// carries the new origin address and times.
			appAdapter.getDataStore().save(broadcast);
			return broadcast;
		}
		catch (Exception e) {
			// Any exception, including a missing or wrong settings bean, ends in null; nothing is
			// thrown.
			logger.error("Broadcast {} is not saved: {}", broadcast.getStreamId(), ExceptionUtils.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Saves the main track (room) a first subtrack is published to: a virtual zombi broadcast that is broadcasting
	 * @return the saved main track, null if it is not saved
	 */
	public static Broadcast saveMainBroadcast(String streamId, String mainTrackId, DataStore dataStore) {
		Broadcast mainBroadcast = createZombiBroadcast(mainTrackId, null, BROADCAST_STATUS_BROADCASTING, null, null, null, null);
		mainBroadcast.setVirtual(true);
		mainBroadcast.setDate(System.currentTimeMillis());
		try {
			dataStore.save(mainBroadcast);
			logger.info("Main track {} is saved for its first subtrack {}", mainTrackId, streamId);
			return mainBroadcast;
		}
		catch (Exception e) {
			logger.error("Main track {} is not saved: {}", mainTrackId, ExceptionUtils.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Stamps updateTime with the current time; the other fields of the update stay unset.
	 */
	public BroadcastUpdate getFreshBroadcastUpdateForStatus(String publishType, String status) {
		BroadcastUpdate update = new BroadcastUpdate();
		update.setStatus(status);
		update.setPublishType(publishType);
		update.setUpdateTime(System.currentTimeMillis());
		return update;
	}

	/**
	 * Writes the status (and the other fields of the update) of the broadcast to the data store
	 * @return the broadcast as it is now
	 */
	public Broadcast updateBroadcastStatus(String streamId, long absoluteStartTimeMs, String publishType, Broadcast broadcast,
			BroadcastUpdate update, String status) {
		// These three overwrite whatever the caller put in update for the same fields.
		update.setStatus(status);
		update.setPublishType(publishType);
		update.setAbsoluteStartTimeMs(absoluteStartTimeMs);
		// On a failed write the broadcast passed in is returned, which the callers in this class
		// pass as null.
		if (!getDataStore().updateBroadcastFields(streamId, update)) {
			logger.warn("Status {} of broadcast {} is not written", status, streamId);
			return broadcast;
		}
		// A fresh read, so the result shows what the store holds after the write.
		return getDataStore().get(streamId);
	}

	/**
	 * @param type "play" or "publish"
	 * @return true if the subscriber of the stream is blocked for that type ("publish_play" blocks both) now
	 */
	public static boolean isSubscriberBlocked(DataStore dataStore, String streamId, String subscriberId, String type) {
		Subscriber subscriber = dataStore.getSubscriber(streamId, subscriberId);
		if (subscriber == null || subscriber.getBlockedType() == null) {
			return false;
		}
		// The type must match exactly, case included; "publish_play" blocks both types.
		boolean typeBlocked = subscriber.getBlockedType().equals(type) || "publish_play".equals(subscriber.getBlockedType());
		// The end time is exclusive. With blockedUntil at 1000000, a time of 999999 is blocked and
		// 1000000 is not.
		return typeBlocked && System.currentTimeMillis() < subscriber.getBlockedUntilUnitTimeStampMs();
	}

	/**
	 * @return true if a request for the subscriber applies to a stream of the other: no subscriber in the request
	 * applies to every stream
	 */
	public static boolean isSubscriberIdMatching(String subscriberIdInRequest, String subscriberIdOfStream) {
		// Blank means null, empty or whitespace. A non-blank id never matches a null id of the
		// stream.
		return StringUtils.isBlank(subscriberIdInRequest) || subscriberIdInRequest.equals(subscriberIdOfStream);
	}

	/**
	 * @param originAddress the node a stream is published on
	 * @return true if it is this node, or the application answers over HTTP on that node
	 */
	public static boolean isInstanceAlive(String originAddress, String hostAddress, int httpPort, String appName) {
		// A blank origin counts as this node. Addresses are compared as strings, so one host under
		// two names goes through the HTTP check.
		if (StringUtils.isBlank(originAddress) || originAddress.equals(hostAddress)) {
			return true;
		}
		String url = "http://" + originAddress + ":" + httpPort + "/" + appName;
		// Allows up to 2 s to connect and 2 s per read, so a silent host costs about 4 s.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(2000).setSocketTimeout(2000).build();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
				CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			// Any HTTP answer, even 404 or 500, counts as alive. Only an IOException, such as a
			// refused connection or a timeout, counts as down.
			logger.debug("{} answers {}", url, response.getStatusLine().getStatusCode());
			return true;
		}
		catch (IOException e) {
			logger.info("Instance {} is not alive: {}", url, e.getMessage());
			return false;
		}
	}

	/** the encoder adaptors of the live streams */
	private final List<EncoderAdaptor> encoderAdaptorList = new CopyOnWriteArrayList<>();

	public void muxAdaptorAdded(EncoderAdaptor encoderAdaptor) {
		// The list is a CopyOnWriteArrayList, so adds and removes may come from any thread.
		// Iteration works on a snapshot and never throws ConcurrentModificationException.
		encoderAdaptorList.add(encoderAdaptor);
	}

	public void muxAdaptorRemoved(EncoderAdaptor encoderAdaptor) {
		// The adaptor leaves the list first, whether or not the status write succeeds. The write
		// records finished with start time 0 and no publish type.
		encoderAdaptorList.remove(encoderAdaptor);
		updateBroadcastStatus(encoderAdaptor.getStreamId(), 0, null, null, new BroadcastUpdate(), BROADCAST_STATUS_FINISHED);
	}

	/**
	 * The stream is live: its broadcast turns broadcasting
	 */
	public void startPublish(String streamId, String publishType) {
		// The start time is the current time in ms since the epoch.
		updateBroadcastStatus(streamId, System.currentTimeMillis(), publishType, null, new BroadcastUpdate(), BROADCAST_STATUS_BROADCASTING);
	}

	/**
	 * The publisher's latest stats: warns while the server does not keep up with it (frames waiting to be
	 * encoded or dropped)
	 */
	public void setQualityParameters(String streamId, PublishStatsEvent stats, long updateTimeMs) {
		// Warns at an input queue of 3 or more, or on any dropped frame or packet; a queue of 2
		// with no drops still counts as good. updateTimeMs is only logged.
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
