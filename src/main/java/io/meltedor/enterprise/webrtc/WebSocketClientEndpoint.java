/*
 * Connects to a signaling server as a WebSocket client and feeds the server's text messages into a
 * WebSocketEnterpriseHandler. When the connection opens, it keeps the session, sends a
 * registerOriginServer command, builds the handler from the scope's application context, and then
 * installs the listener that forwards each incoming message. All outgoing JSON goes through
 * sendMessage, which holds this endpoint's lock. registerBroadcast relies on the session kept by
 * onOpen, so it only works after the connection has opened.
 */
package io.meltedor.enterprise.webrtc;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.simple.JSONObject;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClientEndpoint extends Endpoint
{
	protected boolean websocketConnected = false;
	
	protected static Logger logger = LoggerFactory.getLogger(WebSocketClientEndpoint.class);
	/**
	 * Assigned in createHandler during onOpen; the message listener reads it, so it stays null
	 * until the connection opens.
	 */
	private WebSocketEnterpriseHandler handler;
	private String serverURL;
	private IScope scope;
	protected Session serverSession;

	public WebSocketClientEndpoint(String serverURL, IScope scope) {
		this.serverURL = serverURL;
		this.scope = scope;
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) 
	{
		// Kept so that registerBroadcast can reach the server later; it is null before onOpen
		// runs.
		serverSession = session;
		logger.info("WebSocket connection established for signaling server: {}",  serverURL);
		
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "registerOriginServer");
		sendMessage(jsonResponse.toJSONString(), session);

		createHandler(session);
		
		//set max text message buffer size
		session.setMaxTextMessageBufferSize(81920);

		//forward incoming text messages to the handler
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			public void onMessage(String message) 
			{
				handler.onMessage(session, message);
			}
		});
	}
	
	@Override
	public void onClose(Session session, CloseReason closeReason)
	{
		logger.info( "Closed websocket with server {}, close reason is {}", serverURL, closeReason.getReasonPhrase());
		super.onClose(session, closeReason);
	}
	
	public void sendMessage( String message, Session session ) {
		
		// Locks on the endpoint so that calls from onOpen and registerBroadcast on different
		// threads cannot overlap on the blocking basic remote.
		synchronized (this) {

			// If the session is closed, the message is skipped without any error.
			if (session.isOpen()) 
			{
				try {
					session.getBasicRemote().sendText(message);
				} 
				catch (IOException e) 
				{
					// The failure is only logged, so callers cannot tell whether the text was
					// sent.
					logger.error(ExceptionUtils.getStackTrace(e));
				}
			}
			
		}
	}
	
	public void createHandler( Session session ) {
		IContext context = scope.getContext();
		handler = new WebSocketEnterpriseHandler(context.getApplicationContext(), session);
	}

	public void registerBroadcast( String streamId ) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "registerBroadcast");
		jsonObject.put("streamId", streamId);
		sendMessage(jsonObject.toJSONString(), serverSession);
	}
	
}
