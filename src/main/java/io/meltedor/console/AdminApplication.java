package io.meltedor.console;

import java.io.File;

/**
 * Where the war files of the applications are found.
 */
public class AdminApplication {

	private AdminApplication() {
	}

	public static String getWarName(String appName) {
		// Example: "live" gives "live.war".
		return appName + ".war";
	}

	/**
	 * @return the war file of this name in the temporary directory, or null if there is none
	 */
	public static File getWarFileInTmpDirectory(String warName) {
		// Looks only in java.io.tmpdir, with the name taken as given.
		File file = new File(System.getProperty("java.io.tmpdir"), warName);
		return file.exists() ? file : null;
	}
}
