// Stand-in for the red5 host's application context holder (org.red5.server.api.IContext).
package org.red5.server.api;

import org.springframework.context.ApplicationContext;

public interface IContext {

	ApplicationContext getApplicationContext();

	default Object getBean(String name) {
		return getApplicationContext().getBean(name);
	}
}
