// Stand-in for the red5 host container (org.red5.server.Launcher): it does only the host's part of the start.
// It loads the server-wide and the application's Spring XML, serves the application on embedded Tomcat
// under /WebRTCAppEE and calls the application's appStart(scope).
package org.red5.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.red5.server.api.scope.IScope;
import org.red5.spring.Red5ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.settings.ServerSettings;

public class Launcher {

	private static Logger logger = LoggerFactory.getLogger(Launcher.class);

	public static final String APP_NAME = "WebRTCAppEE";

	/** The host keeps its instance id in a file; this stand-in makes one per process */
	private static final String INSTANCE_ID = UUID.randomUUID().toString();

	private Red5ApplicationContext commonContext;
	private GenericWebApplicationContext appContext;
	private Tomcat tomcat;

	public static void main(String[] args) throws Exception {
		new Launcher().launch().getServer().await();
	}

	public Tomcat launch() throws Exception {
		commonContext = new Red5ApplicationContext("classpath:red5-common.xml");

		appContext = new GenericWebApplicationContext();
		appContext.setParent(commonContext);
		new XmlBeanDefinitionReader(appContext).loadBeanDefinitions("classpath:red5-web.xml");
		appContext.refresh();

		startTomcat(commonContext.getBean(ServerSettings.class).getDefaultHttpPort());

		IScope scope = new IScope() {
			public String getName() {
				return APP_NAME;
			}
			public org.red5.server.api.IContext getContext() {
				return () -> appContext;
			}
		};
		((MelteDorApplicationAdapter) appContext.getBean("web.handler")).appStart(scope);
		logger.info("{} started on port {}", APP_NAME, tomcat.getConnector().getLocalPort());
		return tomcat;
	}

	private void startTomcat(int port) throws LifecycleException, IOException {
		tomcat = new Tomcat();
		File baseDir = Files.createTempDirectory("tomcat").toFile();
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context context = tomcat.addContext("/" + APP_NAME, baseDir.getAbsolutePath());
		context.addServletContainerInitializer((classes, servletContext) -> {
			appContext.setServletContext(servletContext);
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, appContext);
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
		tomcat.stop();
		tomcat.destroy();
		appContext.close();
		commonContext.close();
	}

	public Red5ApplicationContext getCommonContext() {
		return commonContext;
	}

	public GenericWebApplicationContext getAppContext() {
		return appContext;
	}
}
