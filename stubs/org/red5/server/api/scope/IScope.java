// Stand-in for the red5 host's application scope (org.red5.server.api.scope.IScope).
package org.red5.server.api.scope;

import org.red5.server.api.IContext;

public interface IScope {

	String getName();

	IContext getContext();
}
