/*
 * Callback that creates a named application from a WAR file URI.
 */
package io.meltedor;

public interface ICreateAppListener {

	boolean createApplication(String appName, String warFileURI, String clusterCommunicationKey);
}
