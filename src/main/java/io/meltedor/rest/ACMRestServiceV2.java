/*
 * REST endpoints that let cluster nodes pass WebRTC signalling to each other for peers connected
 * to different nodes. signallingMsgReceived forwards a message to the local WebSocket session of a
 * stream and makes sure a WSProxySession stands in for the remote peer in that stream's session
 * list. peerLeaved removes that proxy and records this node's local address as the origin of the
 * stream's P2P connection. The static sendPeerLeavedMessage is the client side that posts to
 * another node's peerleaved endpoint, and every method reaches the Spring context through
 * getAppContext.
 */
package io.meltedor.rest;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.P2PConnection;
import io.meltedor.enterprise.webrtc.WebRTCApplication;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Contact;
import io.swagger.annotations.ExternalDocs;
import io.swagger.annotations.Info;
import io.swagger.annotations.License;
import io.swagger.annotations.SwaggerDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.annotation.Nullable;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.websocket.Session;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Api(value = "ACM")
@SwaggerDefinition(
	info = @Info(
	description = "AMS Asynchronous Cluster Messaging REST API Reference",
	version = "v2.0",
	title = "AMS Asynchronous Cluster Messaging REST API Reference",
	contact = @Contact(name = "Support Team",  email = "support@vendor.example", url = "https://vendor.example" ),
	license = @License(name = "Apache 2.0", url = "http://www.apache.org")
	),
	consumes = { "application/json"},
	produces = {"application/json"},
	schemes = {SwaggerDefinition.Scheme.HTTP, SwaggerDefinition.Scheme.HTTPS},
	externalDocs = @ExternalDocs(value = "External Docs", url = "https://vendor.example"),
	basePath="/v2"
	)
@Component
@Path("/v2/acm")
public class ACMRestServiceV2 {


	private ApplicationContext appCtx;
	// Fetched anew from the Spring context on each request, so the value stored here is whatever
	// the latest request found.
	private WebRTCApplication applicationAdaptor;

	private static Logger logger = LoggerFactory.getLogger(ACMRestServiceV2.class);
	
	@Context
	protected ServletContext servletContext;

	// Static and shared by all instances; it is the port given to each new WSProxySession, and
	// setHttpPort changes it for later ones.
	public static int HTTP_PORT = 5080;
	
	@ApiOperation(value = "Signalling messages come from a peer connected to caller node to forward the peer connected to this node")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/signalling")
	@Produces(MediaType.APPLICATION_JSON)
	public void signallingMsgReceived(@ApiParam(value = "Stream Id", required = true) @FormParam("streamId") String streamId,
			@ApiParam(value = "Message to forward.", required = true) @FormParam("message") String message,
			@Context HttpServletRequest requestContext)
	{
		applicationAdaptor = (WebRTCApplication) getAppContext().getBean("web.handler");
		WSProxySession proxySession = null;
		
		Session realSession = null;
		
		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		List<Session> peers = signallingConnections.get(streamId);
		// When several sessions match, the last proxy and the last non-proxy session in list order
		// are the ones kept.
		for(Session session : peers) {
			if(session instanceof WSProxySession) {
				proxySession = (WSProxySession)session;
			}
			else {
				realSession = session;
			}
		}
		// At most one proxy is added per call, and only when none is present, so repeated messages
		// reuse the same proxy tied to the caller's remote host.
		if(proxySession == null) {
			proxySession = new WSProxySession(getAppContext(), requestContext.getRemoteHost(), streamId, HTTP_PORT);
			peers.add(proxySession);
		}
		
		try {
			// Without a local non-proxy session, the message is dropped silently; send failures
			// are only logged.
			if (realSession != null) {
				realSession.getBasicRemote().sendText(message);
			}
		} catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}
	
	@ApiOperation(value = "Peer connected to other node is leaved")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/peerleaved")
	@Produces(MediaType.APPLICATION_JSON)
	public void peerLeaved(
			@ApiParam(value = "Stream Id", required = true) @FormParam("streamId") String streamId,
			@Context HttpServletRequest requestContext )
	{
		applicationAdaptor = (WebRTCApplication) getAppContext().getBean("web.handler");
		
		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		List<Session> peers = signallingConnections.get(streamId);
		WSProxySession proxySession = null;
		// The last proxy found is removed; non-proxy sessions remain in the list.
		for(Session session : peers) 
		{
			if(session instanceof WSProxySession) 
			{
				proxySession = (WSProxySession)session;
			}
		}
		
		peers.remove(proxySession);
		DataStore datastore = ((DataStoreFactory) getAppContext().getBean("dataStoreFactory")).getDataStore();
		P2PConnection conn = datastore.getP2PConnection(streamId);
		// The connection is created when none exists, or deleted and created again when its origin
		// differs from this node's local address; when the origin already matches, nothing
		// changes.
		if(conn == null) {
			datastore.createP2PConnection(new P2PConnection(streamId, requestContext.getLocalAddr()));
		}
		else {
			if(!conn.getOriginNode().contentEquals(requestContext.getLocalAddr())) {
				datastore.deleteP2PConnection(streamId);
				datastore.createP2PConnection(new P2PConnection(streamId, requestContext.getLocalAddr()));
			}
		}
	}
	


	@Nullable
	protected ApplicationContext getAppContext() {
		// The context is read from the servlet context on every call when one is present;
		// otherwise the last stored value is returned, which may be null.
		if(servletContext != null)
		{
			appCtx = 
					(ApplicationContext) servletContext
					.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		}
		return appCtx;
	}
	
	public static void sendPeerLeavedMessage(String streamId, String remoteHost, int httpPort) {
		// A new HTTP client is created and closed for each call; any exception, including
		// connection failure, is only logged.
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpPost httppost = new HttpPost(getRemoteUrl(remoteHost, httpPort));
		
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();          

            nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded;"));
            nameValuePairs.add(new BasicNameValuePair("streamId", streamId));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
			try (CloseableHttpResponse response = httpclient.execute(httppost)) {

				// A JAX-RS method returning void answers 204 No Content, so any other status from
				// peerLeaved is logged as a failure.
				if (response.getStatusLine().getStatusCode() != 204) 
				{
					logger.error("Peer signalling message can't be sent to node {} Status Code: {}", remoteHost, response.getStatusLine().getStatusCode());
				}
			}

		} catch (Exception e) 
		{
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}
	
	public static String getRemoteUrl(String remoteHost, int httpPort) {
		return "http://" + remoteHost + ":" + httpPort + "/WebRTCAppEE/rest/v2/acm/peerleaved";
	}
	
	public static void setHttpPort(int httpPort) {
		HTTP_PORT = httpPort;
	}


	// Lets code outside the container supply the servlet context that getAppContext reads.
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
}
