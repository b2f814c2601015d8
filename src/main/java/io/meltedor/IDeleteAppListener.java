/*
 * Callback that deletes an application by its name, returning a boolean.
 */
package io.meltedor;

public interface IDeleteAppListener {

	boolean deleteApplication(String appName);
}
