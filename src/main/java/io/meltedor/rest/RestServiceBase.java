package io.meltedor.rest;

import io.meltedor.rest.model.Version;

public class RestServiceBase {

	public static final String ENTERPRISE_EDITION = "Enterprise Edition";

	/**
	 * The edition and the version of the build (Implementation-Version of the jar; null when run from classes).
	 * The build records no build number.
	 */
	public static Version getSoftwareVersion() {
		return new Version(ENTERPRISE_EDITION, RestServiceBase.class.getPackage().getImplementationVersion(), null);
	}
}
