/*
 * Decides whether this server instance may run by checking a licence and storing the outcome in
 * activeLicence, which other code reads through getLastLicenseStatus and isLicenceSuspended.
 * start() records a trial marker file, then, unless the build is "marketplace", runs checkLicence
 * on a Vert.x worker at once and every five minutes. checkLicence chooses a path by the licence
 * type from build.properties: a local licence server reached over AES-encrypted HTTP, an offline
 * JWT matched against MAC addresses or USB serials, or an online POST to the licence server.
 * Marker files in the temp directory carry trial and block state across restarts, and a successful
 * validation deletes both.
 */
package io.meltedor.enterprise.licence;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.datastore.db.types.Licence;
import io.meltedor.filter.JWTFilter;
import io.meltedor.licence.ILicenceService;
import io.meltedor.rest.RestServiceBase;
import io.meltedor.rest.model.Version;
import io.meltedor.settings.ServerSettings;
import io.vertx.core.Vertx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.red5.server.Launcher;
import org.red5.spring.Red5ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationContextException;

/**
 * Service class to check license if it is not expired
 */
public class LicenceService implements ILicenceService, ApplicationContextAware {

	/**
	 * Supplies the worker pool and timer used by start(); it is filled by setApplicationContext or
	 * setVertx and must be set before start() is called.
	 */
	private Vertx vertx;
	private ServerSettings serverSettings;

	/**
	 * Latest check result, replaced whole by each checkLicence call; it starts as an empty Licence
	 * so readers see a non-null value before the first check finishes.
	 */
	private Licence activeLicence = new Licence();
	private Gson gson = new Gson();
	/**
	 * Cached licence type; it stays null until getLicenseType reads build.properties successfully.
	 */
	private String licenseType = null;
	private InetAddress localhostInetAddress;
	
    protected static Logger logger = LoggerFactory.getLogger(LicenceService.class);

	/**
	 * Base URL of the endpoint
	 */
	public static final String BASE_URL =  "https://license-server.example/";

	/**
	 * License status check URL
	 */
	private static String checkLicenseStatusUrl = BASE_URL + "check/licenseStatus";
	/**
	 * Status strings written into Licence; the local-server loop treats these two error values as
	 * "try the next server".
	 */
	public static final String SERVER_REQUEST_ERROR = "serverRequestError";
	public static final String INVALID_KEY_ERROR = "INVALID_KEY";
	public static final String VALID = "valid";
	
	
	/**
	 * License check period (5 minutes)
	 */
	private static final int LICENSE_CHECK_PERIOD = 5 * 60 * 1000;

	/**
	 * Three days in milliseconds
	 */
	private static final long THREE_DAYS_IN_MILLISECONDS = 3 * 24 * 60 * 60 * 1000;

	/**
	 * Instance suspend file (It's blocked)
	 */
	public static final String SUSPENDED_FILE_PATH = System.getProperty("java.io.tmpdir") 
			+ File.separator + ".amsinstance_s";
	/**
	 * Instance started file for the trial period purpose
	 */
	public static final String INSTANCE_STARTED_FILE = System.getProperty("java.io.tmpdir") 
			+ File.separator + ".amsinstance";
	/**
	 * Passing false for ordered lets overlapping runs (for example a slow check still going when
	 * the next period fires) execute in parallel on worker threads instead of queueing.
	 */
	private void asyncCheckLicense() {
		vertx.executeBlocking(() -> {
			checkLicence(serverSettings.getLicenceKey());
			return null;
		}, false);
	}
	
	/**
	 * Returns the license type, read from build.properties on first call
	 */
	public String getLicenseType() {
		
		// The properties file is read only while the cached value is null, so a missing
		// license_type property causes a fresh read on every call.
		if(licenseType == null) {
			
			try {
				Properties props = new Properties();
				props.load(this.getClass().getResourceAsStream("/META-INF/build.properties"));
				licenseType = props.getProperty("license_type");
				
			}catch(IOException e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			}
		}
		return licenseType;
	}
	
	public void setLicenseType(String licenceType) {
		licenseType = licenceType;
	}

	/**
	 * Needs vertx and serverSettings to be set first, since the periodic check uses both.
	 */
	public void start() {
		
		// The file is written only if it is absent, so its creation time marks the first start and
		// the three-day trial window survives restarts for as long as the temp file exists.
		File f = new File(INSTANCE_STARTED_FILE);
		if (!f.exists()) {
			Launcher.writeToFile(INSTANCE_STARTED_FILE, Launcher.getInstanceId());
		}
		
		if(!"marketplace".equals(getLicenseType())) {
			//if it's trial or enterprise edition, check the license periodically
			asyncCheckLicense();
			// Fires every 300,000 ms (5 × 60 × 1000); the call just above covers the first check
			// so there is no five-minute wait at startup.
			vertx.setPeriodic(LICENSE_CHECK_PERIOD, id -> asyncCheckLicense());
		}
		else {
			logger.info("this is market build instance id: {}", Launcher.getInstanceId());
		}
		
	}


	/**
	 * Gets the http client to be used with different address to communicate License Server
	 */
	public CloseableHttpClient 	getHttpClient() {
		// A new client is built on each call, and callers close it with try-with-resources; the
		// lax strategy also follows redirects for POST requests.
		return HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).build();
	}

	
	/**
	 * Returns the instance id, or a random one if there is no instance id file
	 */
	public String getInstanceId() {
		String instanceId = Launcher.getInstanceId();
		if(instanceId == null) {
			// The fallback id contains hyphens and non-hex text, so checkLocalServerLicense cannot
			// hex-decode it and reports SERVER_REQUEST_ERROR.
			instanceId = UUID.randomUUID().toString()+"no_instance_id_file";
			logger.error("no instance ID file ");
		}
		return instanceId;
	}


	/**
	 * Proxy address to communicate with license server in if there is a
	 * proxy, otherwise it's null
	 */
	public String getProxyAddress() {		
		return getServerSettings().getProxyAddress();
	}

	/**
	 * Check if the license key is valid and update the state of the 
	 * {@link ILicenceService} bean
	 *
	 */
	
	@Override
	public Licence checkLicence(String key) 
	{		
		Licence tmpLicence = new Licence();
		// The marketplace path stores an empty Licence and does no check; its status stays unset,
		// so isLicenceSuspended returns false.
		if(getLicenseType().equals("marketplace"))
		{ 
			activeLicence =  tmpLicence;	
			return activeLicence;
		}
		else if(getLicenseType().equals("local_server")) {
			activeLicence =  tmpLicence;	

			//local server information
			String ipsAll = getServerSettings().getLocalLicenceServerIps();
			if(StringUtils.isEmpty(ipsAll)) {
				return activeLicence;
			}
			
			String[] ips = ipsAll.split(",");
			for (String ip : ips) {
				String[] ipSplit = ip.split(":");
				// Only entries whose part before the first colon is a literal IPv4 address are
				// tried; hostnames are skipped. The full entry, port included, is passed on.
				if(InetAddressUtils.isIPv4Address(ipSplit[0])) {

					Licence licence = checkLocalServerLicense(ip);
					// The first server whose answer is neither error status wins. If every server
					// fails, activeLicence stays the empty Licence set before the loop.
					if(!Objects.equals(licence.getStatus(), INVALID_KEY_ERROR) && 
							!Objects.equals(licence.getStatus(), SERVER_REQUEST_ERROR)) {
						logger.info("Activated licence from local server: {}", ip);
						activeLicence = licence;
						break;
					}
				}
			}	
			return activeLicence;
			
		}
		else {

			// Keys shorter than 8 characters or null never reach the network or the JWT checks and
			// are marked INVALID_KEY.
			if(isKeyValid(key)) {
				if(getLicenseType().equals("offline")) {
					tmpLicence = checkOfflineLicense(key);

				}else {
					tmpLicence = checkOnlineLicense(key);
				}
			}
			else {
				tmpLicence.setStatus(INVALID_KEY_ERROR);
				logger.debug("No license key provided for instance id {}", Launcher.getInstanceId());
			}

			// Later status writes override earlier ones: a valid licence becomes
			// TRIAL_PERIOD_ENDED if the trial file is old, and LICENSE_BLOCKED wins over both. A
			// successful validation has already deleted both files, so neither override applies to
			// it.
			if (isTrialEnded()) {
				tmpLicence.setStatus("TRIAL_PERIOD_ENDED");
			}

			File suspendedFile = new File(SUSPENDED_FILE_PATH);
			if (suspendedFile.exists()) {
				tmpLicence.setStatus("LICENSE_BLOCKED");
			}
			
			activeLicence =  tmpLicence;			
			return activeLicence;
		}
	}

	/**
	 * Returns null for virtual or loopback interfaces, or when the address cannot be read, so the
	 * caller skips that interface.
	 */
	private byte[] getMacAddress(NetworkInterface networkInterface){
		byte[] macAddressBytes = null;
		try {
			if(!(networkInterface.isVirtual() || networkInterface.isLoopback())) {
				macAddressBytes = networkInterface.getHardwareAddress();
			}
		}
		catch (SocketException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}

		return macAddressBytes;
	}

	/**
	 * Tries each physical interface's MAC first and USB disk serials only if no MAC matched; the
	 * first match fills status, id, owner and end date.
	 */
	public Licence checkOfflineLicense(String key) {
		Licence tmpLicence = new Licence();

		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();  
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				byte[] macAddressBytes = getMacAddress(networkInterface);
				if(macAddressBytes == null) {
					continue;
				}

				// Formats the bytes as colon-separated upper-case hex, e.g. {0x0A, 0x1B} gives
				// "0A:1B:" and then "0A:1B" once the trailing colon is removed.
				StringBuilder macAddressStr = new StringBuilder();
				for (byte b : macAddressBytes) {
					macAddressStr.append(String.format("%02X:", b));
				}
				macAddressStr.deleteCharAt(macAddressStr.length() - 1);		


				if (checkHardwareAddressAndLicenseKey(macAddressStr.toString(), key, getVersion())) {
					logger.info("Offline license is validated");
					tmpLicence.setStatus(VALID);
					tmpLicence.setLicenceId(key);
					
					setOwnerAndEndDate(key, tmpLicence);
					
					break;					
				}
			}

			// Runs only when no MAC address validated the key.
			if (!VALID.equals(tmpLicence.getStatus())) {
				List<String> usbDiskSerials = getUsbSerialNumbers();
				for (String serialNumber : usbDiskSerials) 
				{
					if (checkHardwareAddressAndLicenseKey(serialNumber, key, getVersion())) {
						logger.info("Offline license is validated with usb disk serial number");
						tmpLicence.setStatus(VALID);
						tmpLicence.setLicenceId(key);
						
						setOwnerAndEndDate(key, tmpLicence);
						break;
					}
				}
			}
		}
		catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		finally {
			// Also runs after an IOException, so any failed or partial check ends as
			// NO_LICENSE_DEFINED, which isLicenceSuspended treats as suspended.
			if(!VALID.equals(tmpLicence.getStatus())) {
				tmpLicence.setStatus("NO_LICENSE_DEFINED");
			}
		}
		return tmpLicence;
	}

	/**
	 * Reads the token's issuer as owner and its expiry as a yyyy-MM-dd end date; decode only
	 * parses the token, and the signature was checked earlier by
	 * checkHardwareAddressAndLicenseKey.
	 */
	private void setOwnerAndEndDate(String key, Licence tmpLicence) {
		DecodedJWT decodedJWT = JWT.decode(key);
		tmpLicence.setOwner(decodedJWT.getIssuer());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
		tmpLicence.setEndDate(formatter.format(decodedJWT.getExpiresAt()));
	}

	/**
	 * Reads the first line of the "serial" file in each device directory under sysfs; it returns
	 * an empty list on systems without that folder, and unreadable files are logged and skipped.
	 */
	public List<String> getUsbSerialNumbers() {
		File folder = new File("/sys/bus/usb/devices");
		List<String> serialNumbers = new ArrayList<String>();
		if (folder.exists()) 
		{ 
			File[] listFiles = folder.listFiles();
			if (listFiles != null && listFiles.length > 0) 
			{ 
				for (File file : listFiles) 
				{ 
					if (file.isDirectory()) 
					{ 
						File serialNumberFile = new File(file, "serial");
						if (serialNumberFile.exists()) 
						{ 
							try (BufferedReader bufferedReader = new BufferedReader(new FileReader(serialNumberFile)); ) 
							{ 
								serialNumbers.add(bufferedReader.readLine());
							} 
							catch (IOException e) 
							{ 
								logger.error(ExceptionUtils.getStackTrace(e));
							} 
						} 
					} 
				} 
			} 
			else 
			{ 
				logger.warn("USB disk serial number cannot be read because /sys/bus/usb/devices/ folder is empty");
			} 
		} 
		else 
		{ 
			logger.warn("USB disk serial number cannot be read because /sys/bus/usb/devices/ folder does not exist");
		}
		return serialNumbers;
	}


	/**
	 * Combines the identifier and version as "identifier-version" and passes that string, together
	 * with the key, to JWTFilter.isJWTTokenValid; a key issued for one machine or version
	 * therefore fails elsewhere.
	 */
	public boolean checkHardwareAddressAndLicenseKey(String hardwareIdentfier, String key, String version) throws IOException {
		boolean result = false;
		logger.info("hardware identifier address: {}", hardwareIdentfier);
		result = JWTFilter.isJWTTokenValid(hardwareIdentfier+"-"+version, key);
		if(result) {
			// A match clears the trial and block markers, so the isTrialEnded and suspended-file
			// checks in checkLicence no longer change the status.
			Files.deleteIfExists(new File(INSTANCE_STARTED_FILE).toPath());
			Files.deleteIfExists(new File(SUSPENDED_FILE_PATH).toPath());
		}

		return result;
	}


	/**
	 * Examples: both versions null gives null; both "2.0" gives "2.0"; "2.0" and null, or two
	 * different values, give "-1", so a key tied to a real version will not match mismatched jars.
	 */
	public static String getVersion() {
		String communityVersion = MelteDorApplicationAdapter.class.getPackage().getImplementationVersion();
		String enterpriseVersion = LicenceService.class.getPackage().getImplementationVersion();


		if(communityVersion ==  null && enterpriseVersion == null) {
			return null;
		}

		//check that if the versions are the same
		if(communityVersion != null && 
				communityVersion.equals(enterpriseVersion)) {
			return enterpriseVersion;
		}
		else {
			return "-1";
		}
	}


	/**
	 * Two HTTP rounds share one derived key: a GET fetches a hex key, and a POST sends encrypted
	 * instance details and receives an encrypted Licence. Any failure before the POST answers
	 * returns SERVER_REQUEST_ERROR.
	 */
	private Licence checkLocalServerLicense(String serverAddress) {
		Licence tmpLicence = new Licence();
		String localServerUrl;
		if(serverAddress.startsWith("http://")) {
			localServerUrl = serverAddress;
		}else {
			localServerUrl = "http://" + serverAddress;
		}



		String instanceId = getInstanceId();

		byte[] encryptionKey = null;
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(1000)
				.setSocketTimeout(1000)
				.build();




		try (CloseableHttpClient client = getHttpClient()){

			// One-second connect and socket timeouts keep a dead server in the list from stalling
			// the loop in checkLicence for long.
			HttpGet getIpHash = new HttpGet(localServerUrl + "/check/");
			getIpHash.setConfig(requestConfig);

			String ipHash = EntityUtils.toString(client.execute(getIpHash).getEntity()).trim();

			// Hex.decodeHex throws on odd-length or non-hex text, which the catch turns into
			// SERVER_REQUEST_ERROR.
			encryptionKey = Hex.decodeHex(ipHash);
			byte[] instanceIdBytes = Hex.decodeHex(instanceId);

			// XORs each key byte with the matching instance-id byte; if the decoded id is shorter
			// than the key, the index goes out of range and the catch reports
			// SERVER_REQUEST_ERROR.
			for (int i = 0; i < encryptionKey.length; i++) {
				encryptionKey[i] = (byte) (encryptionKey[i] ^ instanceIdBytes[i]);
			}

		} catch (Exception e) {
			tmpLicence.setStatus(SERVER_REQUEST_ERROR);
			logger.error(ExceptionUtils.getStackTrace(e));
			return tmpLicence;
		}


		Version version = RestServiceBase.getSoftwareVersion();
		JsonObject requestParam = new JsonObject();
		requestParam.addProperty("ip", ServerSettings.getLocalHostAddress());
		requestParam.addProperty("instanceType", version.getVersionType());
		requestParam.addProperty("instanceVersion", version.getVersionName());
		requestParam.addProperty("instanceBuildNumber", version.getBuildNumber());

		String encryptedPayload = null;
		try {
			// encryptAES needs the derived key to be exactly 16 bytes, because it is used as the
			// CBC IV as well.
			encryptedPayload = encryptAES(requestParam.toString(), encryptionKey);
		} catch (Exception e) {
			tmpLicence.setStatus(SERVER_REQUEST_ERROR);
			logger.error(ExceptionUtils.getStackTrace(e));
			return tmpLicence;
		}


		// The instance id travels in the URL path, presumably so the server can derive the same
		// key; the body is Base64 ciphertext sent as text/plain.
		try (CloseableHttpClient client = getHttpClient()) {
			HttpUriRequest request = RequestBuilder.post()
					.setUri(localServerUrl + "/check/"+instanceId)
					.setHeader("Content-Type", "text/plain")
					.setEntity(new StringEntity(encryptedPayload))
					.setConfig(requestConfig)
					.build();


			CloseableHttpResponse response = client.execute(request);


			// Only a 200 response is decrypted into a Licence, whose status comes from the
			// server's JSON; any other code is recorded as INVALID_KEY, which makes checkLicence
			// try the next server.
			if (response.getStatusLine().getStatusCode() == 200) {
				StringBuilder encryptedResult = readResponse(response);
				String decryptedJson = decryptAES(encryptedResult.toString(), encryptionKey);
				tmpLicence = gson.fromJson(decryptedJson, Licence.class);

			}else {
				tmpLicence.setStatus(INVALID_KEY_ERROR);
			}

		}
		catch (Exception e) {
			tmpLicence.setStatus(SERVER_REQUEST_ERROR);
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		return tmpLicence;
	}


	/**
	 * The same byte array serves as both AES key and IV, so only a 16-byte key is accepted; the
	 * output is Base64 of the CBC/PKCS5 ciphertext of the UTF-8 text.
	 */
	private static String encryptAES(String data, byte[] key) throws Exception {
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(key);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * Reverses encryptAES: Base64-decodes, decrypts with the same key and IV, and reads UTF-8; a
	 * wrong key usually fails on padding and throws.
	 */
	private static String decryptAES(String encryptedData, byte[] key) throws Exception {
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(key);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
		byte[] decodedData = Base64.getDecoder().decode(encryptedData);
		byte[] decrypted = cipher.doFinal(decodedData);
		return new String(decrypted, "UTF-8");
	}


	/**
	 * The method that checks the real licence
	 */
	private Licence checkOnlineLicense(String key){
		// Sends instance id, key, host IP and version details as JSON; the reply decides VALID, a
		// server-given failure status, or SERVER_REQUEST_ERROR.
		Licence tmpLicence = new Licence();
		try {
			String instanceId = Launcher.getInstanceId();

			Version version = RestServiceBase.getSoftwareVersion();
			JsonObject requestParam = new JsonObject();
			requestParam.addProperty("instanceId", instanceId);
			requestParam.addProperty("key", key); 
			requestParam.addProperty("ip", ServerSettings.getLocalHostAddress());
			requestParam.addProperty("instanceType", version.getVersionType());
			requestParam.addProperty("instanceVersion", version.getVersionName());
			requestParam.addProperty("instanceBuildNumber", version.getBuildNumber());

			try (CloseableHttpClient client = getHttpClient()) {
				HttpRequestBase post = (HttpRequestBase) RequestBuilder.post()
						.setUri(checkLicenseStatusUrl)
						.setHeader("Content-Type", "application/json")
						.setEntity(new StringEntity(requestParam.toString()))
						.build();



				// A configured proxy is parsed as an HttpHost; either way, connect waits up to 2 s
				// and reads up to 5 s.
				String proxyAddress = getProxyAddress();

				RequestConfig.Builder requestConfigBuilder;

				if (proxyAddress != null) {
					HttpHost proxy = HttpHost.create(proxyAddress);		
					requestConfigBuilder = RequestConfig.custom()
							.setProxy(proxy)
							.setConnectTimeout(2000)
							.setSocketTimeout(5000);
					logger.info("Using proxy address:{}  ", proxyAddress);
				}
				else {
					requestConfigBuilder = RequestConfig.custom()
							.setConnectTimeout(2000)
							.setSocketTimeout(5000);
				}

				post.setConfig(requestConfigBuilder.build());

				try (CloseableHttpResponse response = client.execute(post)) 
				{
					StringBuilder result = readResponse(response);
					if (response.getStatusLine().getStatusCode() == 200) 
					{
						tmpLicence = gson.fromJson(result.toString(), Licence.class);
						// A reply with a licence id counts as valid; without one, the same body is
						// read again as InvalidLicenseResult to take its failure code.
						if (tmpLicence.getLicenceId() != null) 
						{
							logger.debug("valid licence key received");
							tmpLicence.setStatus(VALID);

							Files.deleteIfExists(new File(INSTANCE_STARTED_FILE).toPath());
							Files.deleteIfExists(new File(SUSPENDED_FILE_PATH).toPath());
						}
						else 
						{
							InvalidLicenseResult res = gson.fromJson(result.toString(), InvalidLicenseResult.class);
							tmpLicence.setStatus(res.getResult());


							// A blocked result creates the suspended marker, which keeps later
							// checks at LICENSE_BLOCKED even if the licence server cannot be
							// reached, until a valid key deletes the file.
							if (res.isLicenceBlocked()) 
							{
								File f = new File(SUSPENDED_FILE_PATH);
								if (!f.exists()) 
								{
									if (!f.createNewFile()) 
									{
										// Thrown inside the try, so it ends as
										// SERVER_REQUEST_ERROR, replacing LICENSE_BLOCKED for this
										// run.
										throw new IOException("license file cannot be created");
									}
								}
							}
						}
					}
					else {
						tmpLicence.setStatus(SERVER_REQUEST_ERROR);
					}
				}
			}

		} catch (IOException e) {
			tmpLicence.setStatus(SERVER_REQUEST_ERROR);
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		
		return tmpLicence;
	}


	/**
	 * Without the trial file, which start() creates and a valid licence deletes, this returns
	 * false; read errors also return false.
	 */
	public boolean isTrialEnded() {
		boolean trialEnded = false;

		try {
			File f = new File(INSTANCE_STARTED_FILE);
			if (f.exists()) {
				Path path = f.toPath();
				BasicFileAttributes fatr = Files.readAttributes(path, BasicFileAttributes.class);
				// Example: for a file created at time T, the result is true from T + 259,200,001
				// ms on (three days is 259,200,000 ms).
				trialEnded = System.currentTimeMillis() > fatr.creationTime().toMillis() + THREE_DAYS_IN_MILLISECONDS;

			}
		}
		catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}

		return trialEnded;
	}

	public Licence getLastLicenseStatus() {
		return activeLicence;
	}

	/**
	 * A format check only: any non-null string of 8 or more characters passes here, and the real
	 * validation happens later.
	 */
	public boolean isKeyValid(String key) {
		return key != null && key.length() >= 8;
	}


	/**
	 * Lines are concatenated without line breaks, which suits single-line JSON or Base64 bodies.
	 */
	public static StringBuilder readResponse(HttpResponse response) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuilder result = new StringBuilder();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		return result;
	}

	public ServerSettings getServerSettings() {
		return serverSettings;
	}

	public void setServerSettings(ServerSettings serverSettings) {
		this.serverSettings = serverSettings;
	}

	public void setActiveLicence(Licence licence) {
		this.activeLicence = licence;
	}

	/**
	 * Without the "red5.common" bean only a warning is logged and vertx stays unset, so setVertx
	 * must supply it before start(); having that bean without "vertxCore" stops context startup.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		if (applicationContext.containsBean("red5.common")) {
			Red5ApplicationContext red5Common = (Red5ApplicationContext) applicationContext.getBean("red5.common");
			if (red5Common.containsBean("vertxCore")) {
				//Get vertx core instance
				vertx = (Vertx) red5Common.getBean("vertxCore");
				
			}
			else {
				throw new ApplicationContextException("No Vertx bean in application context");
			}
		}
		else {
			logger.warn("No server in application context");
		}

	}

	/**
	 * Static, so the new URL applies to every instance's later online checks.
	 */
	public static void setLicenseUrl(String licenseUrl) {
		checkLicenseStatusUrl = licenseUrl;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * Only these three statuses count as suspended; LICENSE_EXPIRED, ALL_LICENSES_ARE_USED,
	 * INVALID_KEY and the error statuses do not.
	 */
	@Override
	public boolean isLicenceSuspended() {		
		return activeLicence != null 
				&& (InvalidLicenseResult.LICENSE_BLOCKED.equals(activeLicence.getStatus()) || 
						InvalidLicenseResult.TRIAL_PERIOD_ENDED.equals(activeLicence.getStatus()) || 
						InvalidLicenseResult.NO_LICENSE_DEFINED.equals(activeLicence.getStatus()));
	}



	/**
	 * Gson target for a failed online reply; only the "result" field is read, and its value
	 * becomes the licence status.
	 */
	public static class InvalidLicenseResult {

		public static final String NO_LICENSE_RESULT = "NO_LICENSE_FOUND";
		public static final String LICENSE_BLOCKED = "LICENSE_BLOCKED";
		public static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";
		public static final String NO_LICENSE_DEFINED = "NO_LICENSE_DEFINED";
		public static final String ALL_LICENSES_ARE_USED = "ALL_LICENSES_ARE_USED";
		public static final String TRIAL_PERIOD_ENDED = "TRIAL_PERIOD_ENDED";

		String result = null;

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public boolean isNoLicenseFound() {
			return NO_LICENSE_RESULT.equals(result);
		}

		public boolean isLicenceBlocked() {
			return LICENSE_BLOCKED.equals(result);
		}

	}
}
