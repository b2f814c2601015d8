package io.meltedor;

/**
 * An application whose settings follow the cluster-wide settings in the cluster DB.
 */
public interface IAppSettingsUpdateListener {

	AppSettings getCurrentSettings();

	/**
	 * MelteDorApplicationAdapter copies every property of settings into its own and returns true.
	 */
	boolean settingsUpdated(AppSettings settings);
}
