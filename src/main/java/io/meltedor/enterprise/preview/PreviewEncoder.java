/*
 * Encodes still preview images (JPEG, PNG or WebP) from a video stream, producing at most one
 * image per configured period and only from keyframes. prepareCodecLocal clears the running flag,
 * frees and reopens the encoder through openVideoEncoder, registers with the muxers, then sets the
 * flag again. writeFrameInternal rejects frames until that flag is set. The preview format string
 * given at construction selects the codec id, the pixel format, the quality settings and the
 * reported VideoCodec. Encoded packets are passed to the muxers through inherited helpers.
 */
package io.meltedor.enterprise.preview;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.webrtc.VideoCodec;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;

public class PreviewEncoder extends VideoEncoder {

    private static final String WEBP_ENCODER_NAME = "libwebp";
    /**
     * Period in milliseconds, compared against System.currentTimeMillis; a lastPreviewCreateTime
     * of 0 means no preview has been made yet, so the first keyframe is always encoded.
     */
    private long previewCreatePeriod = 5000;
    private long lastPreviewCreateTime = 0;
    private int width = 0;
    private int height = 0;
    private double ratio = 0;
    private String previewFormat = "png";
    private int previewQuality = 5;


    public PreviewEncoder(int resolutionHeight, int bitrate, long previewCreatePeriod,
            String streamId, String previewFormat, int previewQuality) {
        super(resolutionHeight, bitrate, streamId);
        this.previewCreatePeriod = previewCreatePeriod;
        this.previewFormat = previewFormat;
        this.previewQuality = previewQuality;
    }

    protected void openVideoEncoder(int width, int height, AVRational videoCodecTimebase) {

        this.width = width;
        this.height = height;

        // Within this class the ratio is used only in log messages.
        this.ratio = (double) height / (double) width;

        logger.info("{} incoming widthxheight:{}x{} initial aspect ratio: {}", previewFormat, width, height, ratio);

        // WebP is looked up by the encoder name libwebp; the other formats are looked up by codec
        // id.
        if (getCodecId() == avcodec.AV_CODEC_ID_WEBP) {
            codec = avcodec_find_encoder_by_name(WEBP_ENCODER_NAME);
        }
        else {
            codec = avcodec_find_encoder(getCodecId());
        }

        if (codec == null) {
            throw new NullPointerException("Could not find encoder " + previewFormat +" for stream");
        }

        codecName = codec.name().getString();

        videoCodecContext = avcodec_alloc_context3(codec);
        if (videoCodecContext == null) {
            throw new NullPointerException("Could not allocate video codec context");
        }

        // Scales the width to keep the source aspect at the target height, then rounds odd results
        // up to even. For example, 1920x1080 at height 360 gives 640; 1000x720 at height 240 gives
        // 333, which becomes 334. A source height of 0 throws ArithmeticException here.
        int resolutionWidth =  width * resolutionHeight / height;
        if (resolutionWidth % 2 == 1) {
            resolutionWidth++;
        }

        videoCodecContext.width(resolutionWidth);
        videoCodecContext.height(resolutionHeight);

        // Copies the numerator and denominator into an AVRational held by this encoder instead of
        // keeping the caller's object.
        this.videoCodecTimebase = new AVRational();
        this.videoCodecTimebase.num(videoCodecTimebase.num());
        this.videoCodecTimebase.den(videoCodecTimebase.den());


        logger.info("preparing codec for stream: {} source wxh:{}x{} target wxh:{}x{} aspect ratio: {}", streamId, width, height,
                resolutionWidth, resolutionHeight, ratio);


        videoCodecContext.time_base(this.videoCodecTimebase);


        // JPEG uses a fixed quantizer, with previewQuality acting as the qscale value converted to
        // lambda. It also uses the full-range YUVJ420P pixel format.
        if (previewFormat.equals("jpg")) {
            videoCodecContext.flags(videoCodecContext.flags() | AV_CODEC_FLAG_QSCALE);
            videoCodecContext.global_quality(FF_QP2LAMBDA * previewQuality);
            videoCodecContext.pix_fmt(AV_PIX_FMT_YUVJ420P);
        }
        else if (previewFormat.equals("png")) {
            videoCodecContext.pix_fmt(AV_PIX_FMT_RGB24);
        }
        else {            
            // Every format other than jpg and png (WebP) sets the encoder's private "quality"
            // option directly.
            av_opt_set_int(videoCodecContext.priv_data(), "quality",  previewQuality, 0);
            videoCodecContext.pix_fmt(AV_PIX_FMT_YUV420P);
        }

        int ret;
        // The context is freed and nulled before throwing, so no half-opened context stays
        // referenced.
        if ((ret = avcodec_open2(videoCodecContext, codec, (AVDictionary) null)) < 0) {
            logger.error("Codec cannot be opened for stream: {}", streamId);
            avcodec_free_context(videoCodecContext);
            videoCodecContext = null;
            throw new IllegalArgumentException("Codec could not be opened for stream: " + streamId);
        }




        // The frame and packet are allocated only after the codec has opened successfully.
        prepareFrame();

        avpacket = new AVPacket();
    }



    // we do not need codecParams, source video codec parameters to open video encoder
    @Override
    protected void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio, int gopSize,
            int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {

        // Captured before the flag is cleared, so add2Muxers is told whether the encoder was
        // already running before this call.
        boolean isAlreadyRunning = running.get();

        // Clearing the flag first makes writeFrameInternal reject frames while resources are freed
        // and reopened.
        running.set(false);

        freeEncoderRelatedResources();

        openVideoEncoder(width, height, videoCodecTimebase);

        add2Muxers(streamIndex, isAlreadyRunning);

        running.set(true);

        logger.info("leaving prepare codec for stream: {}", streamId);
    }

    @Override
    public boolean writeFrameInternal(AVFrame frame, int streamIndex, long capturedTimeMs) throws Exception {

        // Null frames and non-keyframes return at once, without touching the encoder or the period
        // timer.
        if (frame == null || (frame.flags() & AVFrame.AV_FRAME_FLAG_KEY) == 0) {
            // encode only keyframes
            return false;
        }
        long entranceTime = System.nanoTime();

        if (!running.get()) {
            logger.warn("video codec context is not initialized on {} encoder: {} for stream: {}", previewFormat,  hashCode(), streamId);
            return false;
        }


        // With last = 10000 and period = 5000, a time of 14000 is skipped because 15000 > 14000,
        // while a time of 15000 is encoded because the values are equal, not greater.
        if (lastPreviewCreateTime != 0 && (lastPreviewCreateTime + previewCreatePeriod > System.currentTimeMillis())) {
            return false;
        }

        reinitializeCodecIfRequires(frame);

        logger.info("write frame internal incoming frame widthxheight:{}x{} target frame widthxheight:{}x{} incoming frame format: {} target format:{} incoming frame linesize: {} target linesize:{}",
                frame.width(), frame.height(), videoCodecContext.width(), videoCodecContext.height(), frame.format(),
                videoCodecContext.pix_fmt(), frame.linesize().get(), picture.linesize().get());

        AVFrame tmpFrame = scaleVideoIfRequired(frame);

        initPacket();

        //send frame to encoder
        int ret;
        boolean result = false;
        // A packet is received and written only when the send returns a non-negative value. The
        // packet is unreferenced on both paths, so its buffer is released before the next preview.
        if ((ret = sendPacket2Encoder(streamIndex, tmpFrame)) >= 0) {
            result = receiveAndWritePacket(streamIndex);
            if (!result) {
                logger.warn("write packet to muxer failed for stream: {}", streamId);
            }
        }
        else {
            logger.warn("send packet to encoder failed for stream: {}", streamId);
        }
        av_packet_unref(avpacket);

        long processTime = (System.nanoTime() - entranceTime);
        // Elapsed nanoseconds are logged as whole milliseconds through integer division.
        logger.info("send the packet to the muxer for stream: {} took {} ms", streamId, processTime  > 0 ?  processTime / 1000000 : 0);
        totalProcessingTime += processTime;
        encodedPacketCount++;
        // Updated even when writing failed, so a failed attempt still waits a full period before
        // the next try.
        lastPreviewCreateTime = System.currentTimeMillis();
        return result;
    }

    @Override
    public String getCodecName() {
        return codecName;
    }

    @Override
    public VideoCodec getCodec() {
        // Any format other than jpg or png maps to WEBP, which matches getCodecId and the fallback
        // branch in openVideoEncoder.
        if ("jpg".equals(previewFormat)) {
            return VideoCodec.JPG;
        }
        else if ("png".equals(previewFormat)) {
            return VideoCodec.PNG;
        }
        return VideoCodec.WEBP;
    }

    @Override
    public int getCodecId() {
        if ("jpg".equals(previewFormat)) {
            return AV_CODEC_ID_MJPEG;
        }
        else if ("png".equals(previewFormat)) {
            return AV_CODEC_ID_PNG;
        }
        return AV_CODEC_ID_WEBP;
    }

}
