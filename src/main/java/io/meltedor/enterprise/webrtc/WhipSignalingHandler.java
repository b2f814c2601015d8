/*
 * Runs WebRTC publishing for WHIP ingest, where signaling arrives over HTTP instead of a
 * WebSocket, by reusing the WebSocket handler's publish logic. start checks the offered SDP for an
 * enabled video codec, runs the publish command, and passes the client's offer to the encoder
 * adaptor. The caller gets a CompletableFuture that is completed in one of three ways: at once on
 * failure, by sendMessage when the base logic reports an error command, or by
 * onIceGatheringCompleted with the resulting SDP. start sets both the future and the publish
 * parameters that the two callbacks read.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.rest.model.Result;
import io.meltedor.webrtc.PublishParameters;
import io.meltedor.webrtc.VideoCodec;

import jakarta.websocket.Session;

import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.webrtc.SessionDescription;

public class WhipSignalingHandler extends WebSocketEnterpriseHandler {

    public static final String CODEC_MISMATCH_ERROR = "codec mismatch";
    /**
     * Replaced on each start; once it is completed, later complete calls leave the first Result in
     * place.
     */
    private CompletableFuture<Result> completableFuture;
    private PublishParameters publishParams;
    private static final Logger logger = LoggerFactory.getLogger(WhipSignalingHandler.class);

    public WhipSignalingHandler(ApplicationContext appContext, Session session) {
        super(appContext, session);
    }

    @Override
    public void sendMessage(JSONObject message, Session session) {

        // Nothing is sent to a socket here; only error commands affect the outcome, and other
        // messages are at most trace-logged.
        if ("error".equals(message.get("command"))) {
            logger.error("Error message received:{} for ingesting streamId:{}", message.toJSONString(), publishParams.getStreamId());
            completableFuture.complete(new Result(false, message.toJSONString()));
        }

        if (logger.isTraceEnabled()) {
            logger.trace("sendMessage: {} for streamId:{}", message.toJSONString(), publishParams.getStreamId());
        }
    }

    public void onIceGatheringCompleted(String sdp) {
        logger.info("IceGatheringCompleted for streamId:{}", publishParams.getStreamId());
        // A successful Result carries the SDP text passed to this method.
        completableFuture.complete(new Result(true, sdp));
    }

    public CompletableFuture<Result> start(PublishParameters publishParams, String sdpStr, String sessionId) {
        // Created before the codec check so that every return path hands back this call's future.
        this.completableFuture = new CompletableFuture<>();

        // only check codec availability if video is being published
        if (publishParams.isEnableVideo() && !hasAvailableCodec(sdpStr)) {
            logger.warn("Stream could not be started for streamId:{} due to {}. No enabled compatible codec found.", publishParams.getStreamId(), CODEC_MISMATCH_ERROR);
            completableFuture.complete(new Result(false, "Stream could not be started due to codec mismatch. Please ensure at least one compatible codec is enabled in app settings."));
            return completableFuture;
        }

        // sessionId is a field inherited from the base handler.
        this.sessionId = sessionId;
        this.publishParams = publishParams;

        WebRTCEncoderAdaptor webRTCEncoderAdaptor = processPublishCommand(publishParams);

        if (webRTCEncoderAdaptor != null) {
            ((WebRTCPublishStreamInfoListener) webRTCEncoderAdaptor.getInfoListener()).setHttpSignalingHandler(this);
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, sdpStr);
            // The client's SDP is applied as the remote offer, and the answer comes back later, so
            // the future returned below is still pending on this path.
            webRTCEncoderAdaptor.setRemoteDescription(sdp);
        }
        else {
            logger.info("Stream could not be started for streamId:{}", publishParams.getStreamId());
            completableFuture.complete(new Result(false, "Stream could not be started"));
        }

        return completableFuture;
    }

    public boolean hasAvailableCodec(String sdpStr) {
        // Matches by plain, case-sensitive substring search for each codec's toString text
        // anywhere in the SDP. For example, an SDP that mentions VP8 with VP8 enabled returns true
        // even when H264 is disabled.
        return (sdpStr.contains(VideoCodec.H264.toString()) && getAppSettings().isH264Enabled() ||
                    sdpStr.contains(VideoCodec.VP8.toString()) && getAppSettings().isVp8Enabled() ||
                    sdpStr.contains(VideoCodec.AV1.toString()) && getAppSettings().isAv1Enabled() ||
                    sdpStr.contains(VideoCodec.H265.toString()) && getAppSettings().isH265Enabled());
    }

    public String getStreamId() {
        // Null until start gets past the codec check, including after a codec mismatch.
        return publishParams != null ? publishParams.getStreamId() : null;
    }

}
