/*
 * Connects the server to Facebook live video through the Graph API: device-flow login, choosing a
 * profile or page to broadcast to, creating, starting and ending a live video, and collecting
 * comments, reaction totals and viewer counts while it is live. askDeviceAuthParameters and then
 * askIfDeviceAuthenticated obtain a user token. getChannelList fills accountsList, which
 * setActiveChannel needs to take a page's token, and init rebuilds fbClient, which every later
 * call uses. publishBroadcast opens two server-sent-event streams and a Vert.x timer per server
 * stream id; their data land in per-stream maps that the getters read and stopBroadcast clears.
 */
package io.meltedor.enterprise.social.endpoint;

import com.restfb.Connection;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.exception.devicetoken.FacebookDeviceTokenCodeExpiredException;
import com.restfb.exception.devicetoken.FacebookDeviceTokenDeclinedException;
import com.restfb.exception.devicetoken.FacebookDeviceTokenPendingException;
import com.restfb.exception.devicetoken.FacebookDeviceTokenSlowdownException;
import com.restfb.json.Json;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;
import com.restfb.scope.FacebookPermissions;
import com.restfb.scope.ScopeBuilder;
import com.restfb.types.Account;
import com.restfb.types.DeviceCode;
import com.restfb.types.LiveVideo;
import com.restfb.types.User;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Endpoint;
import io.meltedor.datastore.db.types.SocialEndpointChannel;
import io.meltedor.datastore.db.types.SocialEndpointCredentials;
import io.meltedor.rest.model.Interaction;
import io.meltedor.rest.model.UserType;
import io.meltedor.social.LiveComment;
import io.meltedor.social.ResourceOrigin;
import io.meltedor.social.endpoint.VideoServiceEndpoint;
import io.vertx.core.Vertx;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.media.sse.EventSource;
import org.glassfish.jersey.media.sse.SseFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookEndpoint extends VideoServiceEndpoint {

	private static final String FIELDS = "fields";
	
	private static Logger logger = LoggerFactory.getLogger(FacebookEndpoint.class);

	/**
	 * Graph API client for the current access token. It is built by init, cleared by
	 * resetCredentials, and used by every broadcast, channel and interactivity call, so those
	 * calls require init to have run.
	 */
	DefaultFacebookClient fbClient;

	/**
	 * Client made with the app access token in askDeviceAuthParameters. askIfDeviceAuthenticated
	 * polls with it and refuses to run while it is null.
	 */
	private DefaultFacebookClient deviceTokenClient;
	private String deviceCode;
	private String accessToken;
	/**
	 * Pages returned by the last getChannelList. setActiveChannel can only switch to a page whose
	 * id is in this list, since the page access token comes from here.
	 */
	private List<Account> accountsList = new ArrayList<>();

	/**
	 * This map and the ones below are keyed by the endpoint's server stream id and filled while a
	 * broadcast is live. stopBroadcast removes each entry.
	 */
	private Map<String, EventSource> eventSource4CommentsMap = new ConcurrentHashMap<>();
	private Map<String,EventSource> eventSource4ReactionsMap = new ConcurrentHashMap<>();

	/**
	 * Comments in arrival order. Reads and writes go through synchronized methods because the
	 * lists are plain ArrayLists.
	 */
	private Map<String, List<LiveComment>> commentMapList = new ConcurrentHashMap<>();
	private Map<String, Interaction> interactionMap = new ConcurrentHashMap<>();

	protected Map<String, Integer> viewerCountMap = new ConcurrentHashMap<>();
	private Map<String, Long> liveViewTimerMap = new ConcurrentHashMap<>();

	private static final String BASE_SSE_URL = "https://streaming-graph.facebook.com/";


	public FacebookEndpoint(String clientId, String clientSecret, DataStore dataStore, SocialEndpointCredentials credentials, Vertx vertx) {
		super(clientId, clientSecret, dataStore, credentials, vertx);
	}



	/**
	 * Only the access token is kept; the other arguments are accepted but unused. Calling this
	 * replaces fbClient, which is how the endpoint switches from the user token to a page token.
	 */
	public void init(String accountName, String accessToken, String refreshToken, long expireTime, String tokenType, long authTime) {
		this.accessToken = accessToken; 
		fbClient = new DefaultFacebookClient(this.accessToken, Version.LATEST);

	}


	@Override
	public String getName() {
		return "facebook";
	}

	@Override
	public DeviceAuthParameters askDeviceAuthParameters() throws Exception {
		//app access token is made of client id and client secret
		String specialAccessToken = getClientId()+"|"+getClientSecret();

		deviceTokenClient = new DefaultFacebookClient(specialAccessToken, Version.LATEST);
		
		ScopeBuilder scope = new ScopeBuilder();
		scope.addPermission(FacebookPermissions.PUBLISH_PAGES);
		scope.addPermission(FacebookPermissions.MANAGE_PAGES);
		scope.addPermission(FacebookPermissions.USER_VIDEOS);
		scope.addPermission(FacebookPermissions.PUBLISH_VIDEO);

		// Requests a device code for the publishing and video permissions built above. The user
		// enters the returned user code at the verification URL.
		DeviceCode deviceCodeTmp = deviceTokenClient.fetchDeviceCode(scope);

		// If no code comes back, the previously held authParameters is returned unchanged, which
		// may be null.
		if (deviceCodeTmp != null) {
			authParameters = new DeviceAuthParameters();
			authParameters.device_code = deviceCodeTmp.getCode();
			// Kept so askIfDeviceAuthenticated can exchange it for a token.
			this.deviceCode = deviceCodeTmp.getCode();
			authParameters.user_code = deviceCodeTmp.getUserCode();
			authParameters.interval = deviceCodeTmp.getInterval();
			authParameters.expires_in = deviceCodeTmp.getExpiresIn();
			authParameters.verification_url = deviceCodeTmp.getVerificationUri();
		}
		
		return authParameters;
	}

	/**
	 * Meant to be polled at the returned interval. Returns false silently while the user has not
	 * yet approved, and false with a logged error when the code expired, was declined or polling
	 * was too fast. Returns true once the token is stored.
	 */
	@Override
	public boolean askIfDeviceAuthenticated() throws Exception {
		if (deviceTokenClient != null) 
		{
			boolean result = false; 
			try {

				FacebookClient.AccessToken accessTokenTmp = deviceTokenClient.obtainDeviceAccessToken(deviceCode);
				String accountName = "";
				// init must run first because the following fbClient call needs the new token. The
				// expiry is passed as milliseconds since the epoch.
				init(accountName, accessTokenTmp.getAccessToken(), null, (accessTokenTmp.getExpires().getTime()), accessTokenTmp.getTokenType(), System.currentTimeMillis());

				User userObject = fbClient.fetchObject("me", User.class, Parameter.with(FIELDS, "name,id"));
				// The credentials are saved under the user's own name and id, so the profile is
				// the initial active channel.
				saveCredentials(userObject.getName(), accessTokenTmp.getAccessToken(), null, 
						String.valueOf(accessTokenTmp.getExpires().getTime()), 
						accessTokenTmp.getTokenType(), 
						userObject.getId());
				result = true;
			}
			catch (FacebookDeviceTokenCodeExpiredException| FacebookDeviceTokenDeclinedException
					| FacebookDeviceTokenSlowdownException e) 
			{
				logger.error(ExceptionUtils.getStackTrace(e));
			} 
			catch(FacebookDeviceTokenPendingException e) {
				//nothing to do
			}

			return result;
		}
		else 
		{
			// Signals the required call order rather than a real null dereference.
			throw new NullPointerException("Call askDeviceAuthParameters first");
		}
	}

	@Override
	public boolean isAuthenticated() {
		return fbClient != null && accessToken != null && accessToken.length() > 0;
	}

	@Override
	public SocialEndpointChannel getChannel() {
		SocialEndpointCredentials credentials = getCredentials();
		if (credentials != null) {
			return new SocialEndpointChannel(credentials.getAccountId(), credentials.getAccountName(), credentials.getAccountType());
		}
		else {
			return new SocialEndpointChannel();
		}
	}

	@Override
	public List<SocialEndpointChannel> getChannelList() {

		// Lists the pages the user manages; iterating the Connection walks its result pages one by
		// one.
		Connection<Account> accountConnection = fbClient.fetchConnection("me/accounts", Account.class);


		List<SocialEndpointChannel> endpointChannelList = new ArrayList<>();

		SocialEndpointCredentials credentials = getCredentials();
		// The current profile always comes first, followed by one entry per page.
		endpointChannelList.add(new SocialEndpointChannel(credentials.getAccountId(), credentials.getAccountName(), "profile"));

		// Cleared so the list holds only pages from this fetch.
		accountsList.clear();
		for (List<Account> accountPage : accountConnection) {
			for (Account pageEndpoint : accountPage) {
				accountsList.add(pageEndpoint);
				endpointChannelList.add(new SocialEndpointChannel(pageEndpoint.getId(), pageEndpoint.getName(), "page"));
			}
		}
		return endpointChannelList;
	}

	/**
	 * Switching to the current account id returns true without changes, which covers the profile
	 * entry from getChannelList. Any other id succeeds only if it belongs to accountsList. The new
	 * credentials then take that page's token and name and reuse the stored record's id.
	 */
	@Override
	public boolean setActiveChannel(String type, String id) {
		boolean result = false;
		SocialEndpointCredentials credentials = getCredentials();

		String credentialDBId = null;
		if (credentials != null) {

			if (credentials.getAccountId().equals(id)) {
				return true;
			}
			else {
				credentialDBId = credentials.getId();
			}
		}

		credentials = new SocialEndpointCredentials();
		credentials.setAccountType(type);
		credentials.setAccountId(id);
		credentials.setServiceName(getName());
		credentials.setId(credentialDBId);
		for (Account account : accountsList) {
			if (account.getId().equals(id)) {
				credentials.setAccessToken(account.getAccessToken());
				credentials.setAccountName(account.getName());
				result = true;
				break;
			}
		}

		if (result) {
			// The endpoint's credentials and client change only when the datastore returns the
			// saved record.
			SocialEndpointCredentials addSocialEndpointCredentials = dataStore.addSocialEndpointCredentials(credentials);
			if (addSocialEndpointCredentials != null) {
				setCredentials(addSocialEndpointCredentials);

				long expireTime = 0;
				long authTime = 0;
				// Missing expire and auth times are passed as 0.
				if (addSocialEndpointCredentials.getExpireTimeInSeconds() != null) {
					expireTime = Long.valueOf(addSocialEndpointCredentials.getExpireTimeInSeconds());
				}

				if (addSocialEndpointCredentials.getAuthTimeInMilliseconds() != null) {
					authTime = Long.valueOf(addSocialEndpointCredentials.getAuthTimeInMilliseconds());
				}
				init(addSocialEndpointCredentials.getAccountName(), addSocialEndpointCredentials.getAccessToken(), 
						addSocialEndpointCredentials.getRefreshToken(), expireTime, 
						addSocialEndpointCredentials.getTokenType(), authTime);
			}
		}

		return result;
	}
	
	@Override
	public void resetCredentials() {
		// Client and token are cleared so isAuthenticated turns false.
		fbClient = null;
		accessToken = null;
		super.resetCredentials();
	}

	/**
	 * Creates an unpublished live video on the active account's live_videos edge and returns an
	 * Endpoint holding the new video's id and stream URL. The video is visible to everyone or only
	 * to its owner depending on isPublic. Title and description are sent only when non-empty, and
	 * videoHeight and isLowLatency are not sent.
	 */
	@Override
	public Endpoint createBroadcast(String name, String description, String serverStreamId, boolean is360, boolean isPublic, int videoHeight, boolean isLowLatency)  throws IOException {

		List<Parameter> parameterList = new ArrayList<>(); 
		parameterList.add(Parameter.with("status", "UNPUBLISHED"));
		parameterList.add(Parameter.with("is_spherical", is360));
		JsonObject privacyEveryOne = new JsonObject();
		privacyEveryOne.add("value", isPublic ? "EVERYONE" : "SELF");

		parameterList.add(Parameter.with("privacy", privacyEveryOne));

		if (name != null && name.length() > 0) {
			parameterList.add(Parameter.with("title", name));
		}

		if (description != null && description.length() > 0) {
			parameterList.add(Parameter.with("description", description));
		}				


		LiveVideo liveVideo = fbClient.publish(getCredentials().getAccountId()+"/live_videos", LiveVideo.class, parameterList.toArray(new Parameter[parameterList.size()]));

		return new Endpoint(liveVideo.getId(), null, name, liveVideo.getStreamUrl(), this.getName(), getCredentials().getId(), serverStreamId);
	}

	public void setAccountsList(List<Account> accountsList) {
		this.accountsList = accountsList;
	}


	@Override
	public void publishBroadcast(Endpoint endpoint) throws Exception {
		// status must be set LIVE_NOW to publish API
		fbClient.publish(endpoint.getBroadcastId(), LiveVideo.class, Parameter.with("status", "LIVE_NOW"));

		// collectInteractivity is inherited; when it is off, only the status change is made.
		if (collectInteractivity) {
			subscribe2Comments(endpoint);	
			subscribe2Reactions(endpoint);
			// Every 5000 ms the live view count is fetched and stored under the server stream id.
			// The timer id is recorded so stopBroadcast can cancel it.
			long timerId = vertx.setPeriodic(5000,  id-> {
				LiveVideo fetchObject = fbClient.fetchObject(endpoint.getBroadcastId(), LiveVideo.class, Parameter.with(FIELDS, "live_views"));
				logger.debug("broadcast id {} live views count {}", endpoint.getBroadcastId(), fetchObject.getLiveViews().intValue());
				putViewerMap(endpoint.getServerStreamId(), fetchObject.getLiveViews().intValue());
			});
			
			liveViewTimerMap.put(endpoint.getServerStreamId(), timerId);
			
		}
	}

	@Override
	public void stopBroadcast(Endpoint endpoint) {

		// A failure to end the video is only logged, so the local cleanup below still runs.
		try {
			fbClient.publish(endpoint.getBroadcastId(), LiveVideo.class, Parameter.with("end_live_video", true));
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}

		// Each stream is removed from its map before closing, so a second stop finds nothing to
		// close.
		EventSource eventSource4Comments = eventSource4CommentsMap.remove(endpoint.getServerStreamId());
		if (eventSource4Comments != null) {
			eventSource4Comments.close();
		}

		EventSource eventSource4Reactions = eventSource4ReactionsMap.remove(endpoint.getServerStreamId());
		if (eventSource4Reactions != null) {
			eventSource4Reactions.close();
		}
		commentMapList.remove(endpoint.getServerStreamId());
		interactionMap.remove(endpoint.getServerStreamId());
		
		Long timerId = liveViewTimerMap.remove(endpoint.getServerStreamId());
		if(timerId != null) {
			vertx.cancelTimer(timerId);
		}
		
		viewerCountMap.remove(endpoint.getServerStreamId());
	}

	/**
	 * Returns a copy of up to batch comments starting at offset, or null when the stream has no
	 * comments or offset is at or past the end. For example, with 25 comments, offset 20 and batch
	 * 10, toIndex 30 is clamped to 25 and five comments are returned.
	 */
	@Override
	public synchronized List<LiveComment> getComments(String streamId, int offset, int batch) {
		List<LiveComment> facebookComments = commentMapList.get(streamId);
		List<LiveComment> resultList = null;
		if (facebookComments != null) {
			int size = facebookComments.size();
			if (offset < size) {
				int toIndex = offset + batch;
				if (toIndex > size) {
					toIndex = size;
				}
				// Copied so the caller's list does not change as new comments are appended.
				resultList = new ArrayList<>(facebookComments.subList(offset, toIndex)); 
			}
		}

		return resultList;
	}


	public long getLiveViews(String streamId) {
		// Returns 0 until the first timer tick stores a count.
		return viewerCountMap.getOrDefault(streamId, 0);
	}
	
	public synchronized int getTotalCommentsCount(String streamId) { 
		List<LiveComment> facebookComments = commentMapList.get(streamId);
		if (facebookComments != null) {
			return facebookComments.size(); 
		}
		return 0;
	}

	@Override		
	public Interaction getInteraction(String streamId) {
		return interactionMap.get(streamId);
	}


	public void putViewerMap(String serverStreamId, int viewCount) {
		viewerCountMap.put(serverStreamId, viewCount);
	}

	@Override
	public String getBroadcast(Endpoint endpoint) throws Exception {
		LiveVideo fetchObject = fbClient.fetchObject(endpoint.getBroadcastId(), LiveVideo.class, Parameter.with(FIELDS, "status,title,description,id"));
		return fetchObject.getStatus();
	}




	public void subscribe2Comments(Endpoint endpoint) {
		String targetURL;
		try {

			Client client = ClientBuilder.newBuilder()
					.register(SseFeature.class)
					.build(); 

			// The access token travels in the query string. Comments are throttled to one per two
			// seconds, and the field list is URL-encoded.
			targetURL = BASE_SSE_URL+endpoint.getBroadcastId()+"/live_comments?access_token="+accessToken+"&comment_rate=one_per_two_seconds"
					+"&fields="+URLEncoder.encode("from{name,id,picture},message,id,created_time", "UTF-8");

			WebTarget target = client.target(targetURL);

			EventSource eventSource4Comments = EventSource.target(target).build();
			// Each non-empty event is parsed and appended. An event that fails to parse gives
			// null, which putCommentMap drops.
			eventSource4Comments.register(inboundEvent -> {
				if (inboundEvent != null) {
					String data = inboundEvent.readData(String.class);
					if (data != null && !data.isEmpty()) {
						putCommentMap(endpoint.getServerStreamId(), parseComment(data));
						logger.debug("Comment received: {}", data);
					}
				}
			});

			eventSource4Comments.open();

			// Stored after opening, so stopBroadcast can close it by server stream id.
			eventSource4CommentsMap.put(endpoint.getServerStreamId(), eventSource4Comments);
		} catch (UnsupportedEncodingException e) {
			logger.info(ExceptionUtils.getStackTrace(e));
		}

	}


	public synchronized void putCommentMap(String serverStreamId, LiveComment comment) {
		if (comment == null) {
			// a comment that could not be parsed is not listed
			return;
		}

		// The list is fetched or created, appended to and put back. The method is synchronized
		// with the readers so a list is never read while it grows.
		List<LiveComment> list = commentMapList.getOrDefault(serverStreamId, new ArrayList<LiveComment>());
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(comment);

		commentMapList.put(serverStreamId, list);
	}


	public void subscribe2Reactions(Endpoint endpoint) {

		Client client = ClientBuilder.newBuilder()
				.register(SseFeature.class)
				.build();

		String targetURL = BASE_SSE_URL+endpoint.getBroadcastId()+"/live_reactions?access_token="+accessToken+"&fields=reaction_stream";
		WebTarget target = client.target(targetURL);


		EventSource eventSource4Reactions = EventSource.target(target).build();
		eventSource4Reactions.register(inboundEvent -> {
			if (inboundEvent != null) {
				String data = inboundEvent.readData(String.class);
				if (data != null && !data.isEmpty()) {

					// Each event carries the full reaction totals and replaces the previous
					// Interaction for the stream.
					putInteractionMap(endpoint.getServerStreamId(), parseInteraction(data));
					logger.debug("Interaction received: {}", data);
				}
			}
		});
		eventSource4Reactions.open();

		eventSource4ReactionsMap.put(endpoint.getServerStreamId(), eventSource4Reactions);

	}


	public void putInteractionMap(String serverStreamId, Interaction interaction) {
		interactionMap.put(serverStreamId, interaction);
	}

	/**
	 * Expects message, id, created_time and a from object with id, name and picture.data.url. Any
	 * missing field or unparseable time throws inside the try, is logged, and yields null.
	 */
	public LiveComment parseComment(String jsonComment) {
		LiveComment comment = null;
		try {
			JsonObject jsonObject = Json.parse(jsonComment).asObject();
			String message = jsonObject.get("message").asString();
			String id = jsonObject.get("id").asString();
			String createTime = jsonObject.get("created_time").asString();
			// The Z pattern reads a numeric offset such as +0000.
			long timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(createTime).getTime();

			JsonObject userObject = jsonObject.get("from").asObject();			
			String userId  = userObject.get("id").asString();
			String userName = userObject.get("name").asString();

			//picture.data.url
			String pictureURL = userObject.get("picture").asObject().get("data").asObject().get("url").asString();

			io.meltedor.rest.model.User from = new io.meltedor.rest.model.User(userId, userName, pictureURL, UserType.FACEBOOK_USER); 
			comment = new LiveComment(id, message, from, ResourceOrigin.FACEBOOK, timestamp);

		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		return comment;
	}

	/**
	 * Builds an Interaction from the reaction_stream array of key and value pairs. For example,
	 * entries LIKE 3 and LOVE 1 give likeCount 3 and loveCount 1. Kinds absent from the array keep
	 * the Interaction's defaults, and unknown keys are logged and skipped. Malformed JSON is not
	 * caught here and propagates to the event handler.
	 */
	public Interaction parseInteraction(String jsonInteraction) {
		JsonArray jsonArray;
		JsonObject jsObject;

		Interaction interaction = new Interaction();
		interaction.setOrigin(ResourceOrigin.FACEBOOK);
		jsonArray = Json.parse(jsonInteraction).asObject().get("reaction_stream").asArray();
		int length = jsonArray.size();
		for (int i=0; i<length; i++) {
			// Each array element is assumed to be an object; any other JSON type makes this cast
			// throw.
			jsObject = (JsonObject) jsonArray.get(i);
			int value = jsObject.get("value").asInt();

			String key = jsObject.get("key").asString();
			switch (key) {
			case "LIKE":
				interaction.setLikeCount(value);
				break;
			case "LOVE":
				interaction.setLoveCount(value);
				break;
			case "HAHA":
				interaction.setHahaCount(value);
				break;
			case "WOW":
				interaction.setWowCount(value);
				break;
			case "ANGRY":
				interaction.setAngryCount(value);
				break;
			case "SAD":
				interaction.setSadCount(value);
				break;

			default:
				logger.warn("Undefined interaction: {}", key);
				break;
			}
		}
		return interaction;
	}

}
