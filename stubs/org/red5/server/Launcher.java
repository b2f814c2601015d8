// Stand-in for the red5 host container (org.red5.server.Launcher): it does only the host's part of the start.
// It loads the server-wide and the application's Spring XML, serves the application on embedded Tomcat
// under /WebRTCAppEE (static files from webapps/WebRTCAppEE) and calls the application's appStart(scope).
// Cluster mode (-Dspring.profiles.active=cluster): the HttpLiveStreamValve is in the application's pipeline,
// the node lists the cluster's nodes in its log, and with -Dclusterdb.serve=true this process serves the
// cluster DB in memory (mongo-java-server, the stand-in for MongoDB) at clusterdb.host.
package org.red5.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.servlets.DefaultServlet;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.red5.server.api.scope.IScope;
import org.red5.spring.Red5ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import de.bwaldvogel.mongo.MongoServer;
import jakarta.servlet.ServletException;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.cluster.ClusterNode;
import io.meltedor.cluster.IClusterNotifier;
import io.meltedor.enterprise.cluster.HttpLiveStreamValve;
import io.meltedor.settings.ServerSettings;
import io.meltedor.shutdown.AMSShutdownManager;
import io.meltedor.websocket.WebSocketEndpoint;
import io.vertx.core.Vertx;

public class Launcher {

	private static Logger logger = LoggerFactory.getLogger(Launcher.class);

	public static final String APP_NAME = "WebRTCAppEE";

	/** The host keeps its instance id in a file; this stand-in makes one per process */
	private static final String INSTANCE_ID = UUID.randomUUID().toString();

	private Red5ApplicationContext commonContext;
	private GenericWebApplicationContext appContext;
	private IScope scope;
	private Tomcat tomcat;
	private MongoServer clusterDbServer;
	private String listedNodes = "";

	public static void main(String[] args) throws Exception {
		// the server's end: the parts that subscribed (the cluster agent leaves the cluster DB) are told
		Runtime.getRuntime().addShutdownHook(new Thread(() -> AMSShutdownManager.getInstance().notifyShutdown()));
		new Launcher().launch().getServer().await();
	}

	public Tomcat launch() throws Exception {
		if (Boolean.getBoolean("clusterdb.serve")) {
			String[] hostPort = System.getProperty("clusterdb.host").split(":");
			clusterDbServer = new MongoServer(new MemoryBackend());
			clusterDbServer.bind(hostPort[0], Integer.parseInt(hostPort[1]));
			logger.info("Cluster DB served in memory at {}", System.getProperty("clusterdb.host"));
		}
		commonContext = new Red5ApplicationContext("classpath:red5-common.xml");

		appContext = new GenericWebApplicationContext();
		appContext.setParent(commonContext);
		new XmlBeanDefinitionReader(appContext).loadBeanDefinitions("classpath:red5-web.xml");
		appContext.refresh();

		startTomcat(commonContext.getBean(ServerSettings.class).getDefaultHttpPort());

		scope = new IScope() {
			public String getName() {
				return APP_NAME;
			}
			public org.red5.server.api.IContext getContext() {
				return () -> appContext;
			}
		};
		((MelteDorApplicationAdapter) appContext.getBean("web.handler")).appStart(scope);
		((Server) commonContext.getBean("red5.server")).notifyScopeCreated(scope);
		logger.info("{} started on port {}", APP_NAME, tomcat.getConnector().getLocalPort());
		if (commonContext.containsBean(IClusterNotifier.BEAN_NAME)) {
			((Vertx) commonContext.getBean("vertxCore")).setPeriodic(1000, id -> logClusterNodes());
		}
		return tomcat;
	}

	private void logClusterNodes() {
		List<ClusterNode> nodes = ((IClusterNotifier) commonContext.getBean(IClusterNotifier.BEAN_NAME)).getClusterStore().getClusterNodes(0, 100);
		String list = nodes.stream().map(node -> node.getIp() + " (" + node.getId() + ")").sorted().collect(Collectors.joining(", "));
		if (!list.equals(listedNodes)) {
			listedNodes = list;
			logger.info("Cluster nodes: {}", list);
		}
	}

	private void startTomcat(int port) throws LifecycleException, IOException {
		tomcat = new Tomcat();
		File baseDir = Files.createTempDirectory("tomcat").toFile();
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		tomcat.setPort(port);
		String address = System.getProperty("host.address");
		if (address != null) {
			tomcat.getConnector().setProperty("address", address);
		}
		tomcat.getConnector();
		File docBase = new File(System.getProperty("webapps.dir", "webapps"), APP_NAME);
		docBase.mkdirs();
		Context context = tomcat.addContext("/" + APP_NAME, docBase.getAbsolutePath());
		Tomcat.addServlet(context, "default", new DefaultServlet());
		context.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(context, "jersey", new ServletContainer(new ResourceConfig().packages("io.meltedor.rest")));
		context.addServletMappingDecoded("/rest/*", "jersey");
		if (commonContext.containsBean(IClusterNotifier.BEAN_NAME)) {
			context.getPipeline().addValve(new HttpLiveStreamValve());
		}
		context.addServletContainerInitializer(new WsSci(), null);
		context.addServletContainerInitializer((classes, servletContext) -> {
			appContext.setServletContext(servletContext);
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, appContext);
			try {
				((ServerContainer) servletContext.getAttribute(ServerContainer.class.getName())).addEndpoint(WebSocketEndpoint.config(appContext));
			}
			catch (DeploymentException e) {
				throw new ServletException(e);
			}
		}, null);
		tomcat.start();
	}

	public static String getInstanceId() {
		return INSTANCE_ID;
	}

	public static void writeToFile(String path, String content) {
		try {
			Files.writeString(new File(path).toPath(), content);
		}
		catch (IOException e) {
			logger.error("Cannot write {}: {}", path, e.getMessage());
		}
	}

	public void stop() throws LifecycleException {
		((Server) commonContext.getBean("red5.server")).notifyScopeRemoved(scope);
		tomcat.stop();
		tomcat.destroy();
		appContext.close();
		commonContext.close();
		if (clusterDbServer != null) {
			clusterDbServer.shutdownNow();
		}
	}

	public Red5ApplicationContext getCommonContext() {
		return commonContext;
	}

	public GenericWebApplicationContext getAppContext() {
		return appContext;
	}
}
