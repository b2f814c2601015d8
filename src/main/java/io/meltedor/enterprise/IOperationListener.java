/*
 * Callback contract reporting connection-establishment results and connection closure.
 */
package io.meltedor.enterprise;

public interface IOperationListener {
	
	public void connectionEstablishCompleted(boolean result, Object object);
	
	public void connectionClosed();

}
