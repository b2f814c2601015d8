// Stand-in for the red5 host's scope listener (org.red5.server.api.listeners.IScopeListener): told when an
// application scope starts and when it is removed.
package org.red5.server.api.listeners;

import org.red5.server.api.scope.IScope;

public interface IScopeListener {

	void notifyScopeCreated(IScope scope);

	void notifyScopeRemoved(IScope scope);
}
