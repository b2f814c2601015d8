/*
 * Launches one server-wide instance and checks its licence service first against a licence server
 * that refuses the key, then against an address where nothing listens, looking at the status, the
 * suspension flag and the suspension file. The tests share the launcher and these files, so they
 * run in @Order: the second test deletes the suspension file that the first expects to be written.
 * For the trial case, this class's main runs in a child JVM whose clock is four days ahead, and
 * the parent reads the status line that main prints.
 */
package io.meltedor.enterprise.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.red5.server.Launcher;

import io.meltedor.licence.ILicenceService;
import licenceserver.RefusingLicenceServer;

/**
 * The licence service of the running program (server-wide context of the Launcher), online licence type
 * (build.properties), against the refusing licence server stand-in and against no licence server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LicenceServiceTest {

	/** Not a licence: a string of a valid length that the stand-in refuses */
	static final String KEY = "not-a-licence-key";

	/**
	 * Started on port 0 before the launcher, so its check URL is known when the system properties
	 * are set.
	 */
	static RefusingLicenceServer licenceServer = new RefusingLicenceServer();
	static Launcher launcher = new Launcher();
	static LicenceService licenceService;
	static String unreachableUrl;

	@BeforeAll
	static void start() throws Exception {
		// Leftover trial or suspension files would change the result of the first check.
		Files.deleteIfExists(Path.of(LicenceService.INSTANCE_STARTED_FILE));
		Files.deleteIfExists(Path.of(LicenceService.SUSPENDED_FILE_PATH));
		// Nothing listens on this port once the socket closes, so requests to this URL are
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			unreachableUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/check/licenseStatus";
		}
		licenceServer.start(0);
		// These properties are read during launch; port 0 lets the server pick its own HTTP port.
		System.setProperty("http.port", "0");
		System.setProperty("licenceUrl", licenceServer.getCheckUrl());
		System.setProperty("licenceKey", KEY);
		launcher.launch();
		licenceService = (LicenceService) launcher.getCommonContext().getBean(ILicenceService.BeanName.LICENCE_SERVICE.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
		licenceServer.stop();
		System.clearProperty("licenceUrl");
		System.clearProperty("licenceKey");
		Files.deleteIfExists(Path.of(LicenceService.INSTANCE_STARTED_FILE));
		Files.deleteIfExists(Path.of(LicenceService.SUSPENDED_FILE_PATH));
	}

	@Test
	@Order(1)
	void refusingLicenceServerSuspends() throws Exception {
		// the first check runs at start
		long deadline = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the check run at start; a null status means no check has finished
		// yet.
		while (licenceService.getLastLicenseStatus().getStatus() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(LicenceService.InvalidLicenseResult.LICENSE_BLOCKED, licenceService.getLastLicenseStatus().getStatus());
		assertTrue(licenceService.isLicenceSuspended());
		assertTrue(new File(LicenceService.SUSPENDED_FILE_PATH).exists());
	}

	@Test
	@Order(2)
	void withoutLicenceServerTheTrialRulesApply() throws Exception {
		// Files.delete throws if the file is missing, so this test depends on the first one having
		// run.
		Files.delete(Path.of(LicenceService.SUSPENDED_FILE_PATH));
		LicenceService.setLicenseUrl(unreachableUrl);
		assertEquals(LicenceService.SERVER_REQUEST_ERROR, licenceService.checkLicence(KEY).getStatus());
		assertFalse(licenceService.isLicenceSuspended());

		// the same trial file, four days on: the program started again with its clock moved (faketime)
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The child gets the same temporary directory, so it finds this run's files, and it runs
		// this class's main.
		ProcessBuilder builder = new ProcessBuilder("faketime", "-f", "+4d", java, "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
				"-Dhttp.port=0", "-DlicenceUrl=" + unreachableUrl, "-DlicenceKey=" + KEY,
				"-cp", System.getProperty("java.class.path"), LicenceServiceTest.class.getName()).redirectErrorStream(true);
		// Keeps the monotonic clock real, so only the wall-clock time moves forward.
		builder.environment().put("FAKETIME_DONT_FAKE_MONOTONIC", "1");
		Process process = builder.start();
		// Reading the output to its end before waiting keeps the child from blocking on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertTrue(output.contains("licence status TRIAL_PERIOD_ENDED suspended true"), output);
	}

	@Test
	@Order(3)
	void tooShortKeyIsRefusedWithoutAsking() {
		// Back on the refusing server, a 7-character key must come back as INVALID_KEY_ERROR
		// without suspending the licence.
		LicenceService.setLicenseUrl(licenceServer.getCheckUrl());
		assertEquals(LicenceService.INVALID_KEY_ERROR, licenceService.checkLicence("1234567").getStatus());
		assertFalse(licenceService.isLicenceSuspended());
	}

	/**
	 * Starts the program, prints its licence service's first check and stops
	 */
	public static void main(String[] args) throws Exception {
		Launcher launcher = new Launcher();
		launcher.launch();
		LicenceService licenceService = (LicenceService) launcher.getCommonContext().getBean(ILicenceService.BeanName.LICENCE_SERVICE.toString());
		// There is no deadline here; the parent's 60 s wait bounds the loop.
		while (licenceService.getLastLicenseStatus().getStatus() == null) {
			Thread.sleep(50);
		}
		// This is the line format that the parent test matches.
		System.out.println("licence status " + licenceService.getLastLicenseStatus().getStatus() + " suspended " + licenceService.isLicenceSuspended());
		launcher.stop();
		// exit ends the JVM even if threads of the stopped server remain.
		System.exit(0);
	}
}
