package io.meltedor.datastore.db.types;

import java.util.ArrayList;
import java.util.List;

import io.meltedor.EncoderSettings;

/**
 * A stream the application knows; on a cluster it names the node it is published on.
 */
public class Broadcast {

	/**
	 * Gson writes each field under its Java name, and MongoStore stores that JSON. Renaming a
	 * field (originAdress too) changes the stored key, and old documents no longer fill it. The
	 * stream id is the key in both stores: the map key in memory and "_id" in MongoDB. In memory
	 * it must not be null.
	 */
	private String streamId;

	/** "broadcasting" while it is published */
	private String status;

	/** The address of the node the stream is published on */
	private String originAdress;

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOriginAdress() {
		return originAdress;
	}

	public void setOriginAdress(String originAdress) {
		this.originAdress = originAdress;
	}

	/**
	 * May be null. Sorting subtracks by name puts null names first in ascending order.
	 */
	private String name;
	/** Free text (often JSON) the publisher gives */
	private String metaData;
	/** "liveStream", "ipCamera", "streamSource", "VoD", "playlist" */
	private String type;
	/** How it is published, e.g. "WebRTC" */
	private String publishType;
	/** The role of the stream in its room (conference); the players see the roles of participantVisibilityMatrix */
	private String role;
	/** The main track (room) this stream is a subtrack of */
	private String mainTrackStreamId;
	/** -1: no limit */
	private int webRTCViewerLimit = -1;
	/**
	 * MongoStore names this field "webRTCViewerCount" in its queries, so the field name must stay.
	 */
	private int webRTCViewerCount;
	/** The most subtracks of this main track; -1: no limit */
	private int subtracksLimit = -1;
	/** Unix seconds; 0: none */
	private long plannedStartDate;
	private long plannedEndDate;
	/** When it was created (ms) */
	private long date;
	/** When it was last updated (ms) */
	private long updateTime;
	private long absoluteStartTimeMs;
	/** Started when a player asks for it (stream sources, IP cameras, VoD, playlists) */
	private boolean autoStartStopEnabled;
	/** Made by the server for a publisher or room it did not know; deleted when it ends */
	private boolean zombi;
	/** A main track (room) with no media of its own */
	private boolean virtual;
	/** RTMP endpoints it is forwarded to */
	private List<Endpoint> endPointList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPublishType() {
		return publishType;
	}

	public void setPublishType(String publishType) {
		this.publishType = publishType;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getMainTrackStreamId() {
		return mainTrackStreamId;
	}

	public void setMainTrackStreamId(String mainTrackStreamId) {
		this.mainTrackStreamId = mainTrackStreamId;
	}

	public int getWebRTCViewerLimit() {
		return webRTCViewerLimit;
	}

	public void setWebRTCViewerLimit(int webRTCViewerLimit) {
		this.webRTCViewerLimit = webRTCViewerLimit;
	}

	public int getWebRTCViewerCount() {
		return webRTCViewerCount;
	}

	/**
	 * Takes any value; the data stores, not this setter, keep the count from going below 0.
	 */
	public void setWebRTCViewerCount(int webRTCViewerCount) {
		this.webRTCViewerCount = webRTCViewerCount;
	}

	public int getSubtracksLimit() {
		return subtracksLimit;
	}

	public void setSubtracksLimit(int subtracksLimit) {
		this.subtracksLimit = subtracksLimit;
	}

	public long getPlannedStartDate() {
		return plannedStartDate;
	}

	public void setPlannedStartDate(long plannedStartDate) {
		this.plannedStartDate = plannedStartDate;
	}

	public long getPlannedEndDate() {
		return plannedEndDate;
	}

	public void setPlannedEndDate(long plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getAbsoluteStartTimeMs() {
		return absoluteStartTimeMs;
	}

	public void setAbsoluteStartTimeMs(long absoluteStartTimeMs) {
		this.absoluteStartTimeMs = absoluteStartTimeMs;
	}

	public boolean isAutoStartStopEnabled() {
		return autoStartStopEnabled;
	}

	public void setAutoStartStopEnabled(boolean autoStartStopEnabled) {
		this.autoStartStopEnabled = autoStartStopEnabled;
	}

	public boolean isZombi() {
		return zombi;
	}

	public void setZombi(boolean zombi) {
		this.zombi = zombi;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/** the renditions of this stream; empty: the application's */
	private List<EncoderSettings> encoderSettingsList = new ArrayList<>();

	/** the folder under streams/ its files go to; null: streams/ */
	private String subFolder;

	/**
	 * Returns the stored list itself, so changes made through it change this broadcast.
	 */
	public List<EncoderSettings> getEncoderSettingsList() {
		return encoderSettingsList;
	}

	public void setEncoderSettingsList(List<EncoderSettings> encoderSettingsList) {
		this.encoderSettingsList = encoderSettingsList;
	}

	/**
	 * Null until set, unlike encoderSettingsList, which starts empty.
	 */
	public List<Endpoint> getEndPointList() {
		return endPointList;
	}

	public void setEndPointList(List<Endpoint> endPointList) {
		this.endPointList = endPointList;
	}

	public String getSubFolder() {
		return subFolder;
	}

	public void setSubFolder(String subFolder) {
		this.subFolder = subFolder;
	}
}
