package io.meltedor.cluster;

import io.meltedor.IAppSettingsUpdateListener;

/**
 * The node's cluster agent as the applications see it (bean "tomcat.cluster" in cluster mode).
 */
public interface IClusterNotifier {

	/**
	 * Must match the name the agent bean is defined under, or the lookup finds nothing.
	 */
	String BEAN_NAME = "tomcat.cluster";

	IClusterStore getClusterStore();

	void registerSettingUpdateListener(String appName, IAppSettingsUpdateListener listener);
}
