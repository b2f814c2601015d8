// Stand-in for the licence server of the online licence check (POST {BASE_URL}check/licenseStatus), which
// can't be had. It holds no licences: it reads the check's JSON and refuses the key with the status
// LICENSE_BLOCKED, which LicenceService reads as a blocked licence. It listens on 127.0.0.1 only;
// the server reaches it through its licenceUrl setting (LicenceService.setLicenseUrl).
package licenceserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RefusingLicenceServer {

	private static Logger logger = LoggerFactory.getLogger(RefusingLicenceServer.class);

	private HttpServer server;

	/**
	 * Runs the stand-in on the given port (default: a free one) and prints its check URL
	 */
	public static void main(String[] args) throws IOException {
		RefusingLicenceServer licenceServer = new RefusingLicenceServer();
		licenceServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(licenceServer.getCheckUrl());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/check/licenseStatus", this::check);
		server.start();
	}

	private void check(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			logger.info("Refusing the licence key of instance {}", request.get("instanceId"));
			JsonObject result = new JsonObject();
			result.addProperty("result", "LICENSE_BLOCKED");
			answer = result.toString();
		}
		catch (JsonParseException | IllegalStateException e) {
			status = 400;
			answer = "";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public String getCheckUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/check/licenseStatus";
	}

	public void stop() {
		server.stop(0);
	}
}
