/*
 * Immutable value of three strings fixed by the constructor and read through getters; there are no
 * setters, and null arguments are stored as given.
 */
package io.meltedor.rest.model;

/**
 * The software's edition, version and build number
 */
public class Version {

	private String versionType;
	private String versionName;
	private String buildNumber;

	public Version(String versionType, String versionName, String buildNumber) {
		this.versionType = versionType;
		this.versionName = versionName;
		this.buildNumber = buildNumber;
	}

	public String getVersionType() {
		return versionType;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getBuildNumber() {
		return buildNumber;
	}
}
