// Stand-in for the red5 host's server (org.red5.server.Server, the bean "red5.server"): it keeps the scope
// listeners and tells them, as the host does, when an application scope starts and when it is removed.
package org.red5.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.IServer;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;

public class Server implements IServer {

	private final List<IScopeListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addListener(IScopeListener listener) {
		listeners.add(listener);
	}

	public void notifyScopeCreated(IScope scope) {
		listeners.forEach(listener -> listener.notifyScopeCreated(scope));
	}

	public void notifyScopeRemoved(IScope scope) {
		listeners.forEach(listener -> listener.notifyScopeRemoved(scope));
	}
}
