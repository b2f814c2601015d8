package io.meltedor;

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
}
