package io.meltedor;

import java.util.HashMap;
import java.util.Map;

public class AppSettings {

	/**
	 * Where a player's data channel message goes: "all" (the publisher and the other players),
	 * "publisher" (only the publisher) or "none".
	 */
	private String dataChannelPlayerDistribution = "all";

	public String getDataChannelPlayerDistribution() {
		return dataChannelPlayerDistribution;
	}

	public void setDataChannelPlayerDistribution(String dataChannelPlayerDistribution) {
		this.dataChannelPlayerDistribution = dataChannelPlayerDistribution;
	}

	/** Video encoder to use by name (e.g. libx264); empty: hardware if there is a GPU, else the default software one */
	private String encoderName = "";

	/** Keep the source's aspect ratio exactly in transcoded renditions (both sides even) */
	private boolean forceAspectRatioInTranscoding = false;

	/** Scale on the GPU (CUDA) before a hardware encoder */
	private boolean hwScalingEnabled = false;

	/** "gpu_and_cpu": software encoder if no hardware one opens; "only_gpu": hardware only */
	private String encoderSelectionPreference = "gpu_and_cpu";

	/** Options per encoder name, e.g. {"libx264": {"preset": "veryfast"}} */
	private Map<String, Map<String, String>> encoderParameters = new HashMap<>();

	/** FFmpeg encoder thread count (0: the encoder decides) and thread type (1: frame, 2: slice) */
	private int encoderThreadCount = 0;

	private int encoderThreadType = 2;

	private int vp8EncoderThreadCount = 1;

	public String getEncoderName() {
		return encoderName;
	}

	public void setEncoderName(String encoderName) {
		this.encoderName = encoderName;
	}

	public boolean isForceAspectRatioInTranscoding() {
		return forceAspectRatioInTranscoding;
	}

	public void setForceAspectRatioInTranscoding(boolean forceAspectRatioInTranscoding) {
		this.forceAspectRatioInTranscoding = forceAspectRatioInTranscoding;
	}

	public boolean isHwScalingEnabled() {
		return hwScalingEnabled;
	}

	public void setHwScalingEnabled(boolean hwScalingEnabled) {
		this.hwScalingEnabled = hwScalingEnabled;
	}

	public String getEncoderSelectionPreference() {
		return encoderSelectionPreference;
	}

	public void setEncoderSelectionPreference(String encoderSelectionPreference) {
		this.encoderSelectionPreference = encoderSelectionPreference;
	}

	public Map<String, Map<String, String>> getEncoderParameters() {
		return encoderParameters;
	}

	public void setEncoderParameters(Map<String, Map<String, String>> encoderParameters) {
		this.encoderParameters = encoderParameters;
	}

	public int getEncoderThreadCount() {
		return encoderThreadCount;
	}

	public void setEncoderThreadCount(int encoderThreadCount) {
		this.encoderThreadCount = encoderThreadCount;
	}

	public int getEncoderThreadType() {
		return encoderThreadType;
	}

	public void setEncoderThreadType(int encoderThreadType) {
		this.encoderThreadType = encoderThreadType;
	}

	public int getVp8EncoderThreadCount() {
		return vp8EncoderThreadCount;
	}

	public void setVp8EncoderThreadCount(int vp8EncoderThreadCount) {
		this.vp8EncoderThreadCount = vp8EncoderThreadCount;
	}
}
