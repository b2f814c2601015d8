// Stand-in for the red5 host's server (org.red5.server.api.IServer, the bean "red5.server"): the member the code calls.
package org.red5.server.api;

import org.red5.server.api.listeners.IScopeListener;

public interface IServer {

	void addListener(IScopeListener listener);
}
