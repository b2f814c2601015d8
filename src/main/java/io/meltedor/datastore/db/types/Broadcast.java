package io.meltedor.datastore.db.types;

import java.util.ArrayList;
import java.util.List;

import io.meltedor.EncoderSettings;

/**
 * A stream the application knows; on a cluster it names the node it is published on.
 */
public class Broadcast {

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

	/** the renditions of this stream; empty: the application's */
	private List<EncoderSettings> encoderSettingsList = new ArrayList<>();

	/** the folder under streams/ its files go to; null: streams/ */
	private String subFolder;

	public List<EncoderSettings> getEncoderSettingsList() {
		return encoderSettingsList;
	}

	public void setEncoderSettingsList(List<EncoderSettings> encoderSettingsList) {
		this.encoderSettingsList = encoderSettingsList;
	}

	public String getSubFolder() {
		return subFolder;
	}

	public void setSubFolder(String subFolder) {
		this.subFolder = subFolder;
	}
}
