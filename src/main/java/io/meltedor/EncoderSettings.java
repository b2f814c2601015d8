package io.meltedor;

import dev.morphia.annotations.Entity;

/**
 * One rendition of adaptive streaming: the height and the bitrates it is encoded at
 * (kept in the cluster DB with the application settings)
 */
@Entity
public class EncoderSettings {

	private int height;
	private int videoBitrate;
	private int audioBitrate;
	/** encode even when the source is not higher than this rendition */
	private boolean forceEncode;

	/**
	 * Leaves every field at zero or false; this lets Morphia create the object before it sets the
	 * fields.
	 */
	public EncoderSettings() {
	}

	public EncoderSettings(int height, int videoBitrate, int audioBitrate, boolean forceEncode) {
		this.height = height;
		this.videoBitrate = videoBitrate;
		this.audioBitrate = audioBitrate;
		this.forceEncode = forceEncode;
	}

	public int getHeight() {
		return height;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public boolean isForceEncode() {
		return forceEncode;
	}
}
