// Stand-in for the red5 host's server-wide Spring context (org.red5.spring.Red5ApplicationContext).
package org.red5.spring;

import org.springframework.context.support.GenericXmlApplicationContext;

public class Red5ApplicationContext extends GenericXmlApplicationContext {

	private boolean stopping;

	/**
	 * Loads the server-wide beans; the context is itself the bean "red5.common".
	 */
	public Red5ApplicationContext(String... resourceLocations) {
		getBeanFactory().registerSingleton("red5.common", this);
		load(resourceLocations);
		refresh();
	}

	/**
	 * The context is one of its own beans: its lifecycle must not stop it again while it stops.
	 */
	@Override
	public boolean isRunning() {
		return !stopping && super.isRunning();
	}

	@Override
	public void stop() {
		stopping = true;
		super.stop();
		stopping = false;
	}

	@Override
	protected void doClose() {
		stopping = true;
		super.doClose();
	}
}
