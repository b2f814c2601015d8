/*
 * Carries only the broadcast fields a caller wants to change. Every field is a reference type, so
 * an unset field stays null and is told apart from a real value such as 0 or false. The primitive
 * setters box their argument, so a value set through them is never null.
 */
package io.meltedor.datastore.db.types;

/**
 * The fields of a broadcast to change: the ones left null stay as they are
 */
public class BroadcastUpdate {

	private String status;
	private String name;
	private String mainTrackStreamId;
	private String metaData;
	private String role;
	/**
	 * Boxed, so null means the update time is left as it is.
	 */
	private Long updateTime;
	private Boolean virtual;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMainTrackStreamId() {
		return mainTrackStreamId;
	}

	public void setMainTrackStreamId(String mainTrackStreamId) {
		this.mainTrackStreamId = mainTrackStreamId;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	/**
	 * Takes a primitive, so once this is called the field cannot be put back to null.
	 */
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public Boolean getVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/**
	 * Same rule as the fields above: null means unchanged.
	 */
	private String publishType;
	private Long absoluteStartTimeMs;

	public String getPublishType() {
		return publishType;
	}

	public void setPublishType(String publishType) {
		this.publishType = publishType;
	}

	public Long getAbsoluteStartTimeMs() {
		return absoluteStartTimeMs;
	}

	public void setAbsoluteStartTimeMs(long absoluteStartTimeMs) {
		this.absoluteStartTimeMs = absoluteStartTimeMs;
	}
}
