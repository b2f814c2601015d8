/*
 * Writes encoded preview images to disk and can upload the result to storage. Streams are only
 * registered by index, and each packet from a registered stream overwrites a temporary file with
 * its raw bytes and, if set, is passed to a deep-learning processor. writeTrailer moves that
 * temporary file to the final file chosen by the base class and may schedule an upload through the
 * storage client on a Vert.x timer. init must run before any packet or trailer, because it sets
 * the temporary file.
 */
package io.meltedor.enterprise.preview;

import com.google.common.io.Files;

import io.meltedor.enterprise.tensorflow.IDeepLearningProcessor;
import io.meltedor.muxer.Muxer;
import io.meltedor.storage.StorageClient;
import io.vertx.core.Vertx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.red5.server.api.scope.IScope;

public class PngMuxer extends Muxer {

	private StorageClient storageClient;
	private File tmpFile;
	private String s3PreviewsFolderPath = null;

	/**
	 * Read inside init, so setOverwrite has an effect only when called before init.
	 */
	private boolean overwrite = false;

	private IDeepLearningProcessor deepLearningProcessor;
	
	private boolean uploadPNGToS3 = true;

	/**
	 * A mask for one flag in s3UploadExtensions: 5 (binary 101) contains it, so uploads stay on,
	 * while 3 (binary 011) does not, so they are turned off.
	 */
	private static final int PREVIEW_UPLOAD_TO_S3_BIT = 4;
	
	public PngMuxer(Vertx vertx, StorageClient storageClient, int s3UploadExtensions) {
		super(vertx);
		format = "image2";

		if ((s3UploadExtensions & PREVIEW_UPLOAD_TO_S3_BIT) == 0) {
			uploadPNGToS3 = false;
		}
		extension = ".png";
		this.storageClient = storageClient;
	}

	@Override
	public void init(IScope scope, String name, int resolutionHeight, String subfolder, int quality) {
		
		// The base class is initialised with the name suffixed "_finished", while the temporary
		// file below uses the plain name, so the two paths usually differ.
		init(scope, name + "_finished", resolutionHeight, overwrite, subfolder, quality);
		
		//each packet is written to this temporary preview file,
		//it is moved to the final file in writeTrailer
		tmpFile = super.getPreviewFile(scope, name,  extension);
		
	}

	@Override
	public synchronized boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
		
		// Codec and context are ignored; registering the index is all that is needed for
		// writePacket to accept packets.
		return addStream((AVCodecParameters)null, null, streamIndex);
	}

	public synchronized boolean addStream(AVCodecParameters codecParameters, AVRational codecTimeBase, int streamIndex) 
	{
		registeredStreamIndexList.add(streamIndex);
		return true;
	}
		
	@Override
	public File getResourceFile(IScope scope, String name, String extension, String subFolder) {
		return super.getPreviewFile(scope, name,  extension);
	}
	
	@Override
	public synchronized boolean prepareIO() {
		//Prepare image2 do nothing just return true
		return true;
	}

	@Override
	public synchronized void writeTrailer() {
		try {
			// The move happens only when a temporary file exists and is not already the final
			// file; if the move fails, the error is logged and the upload is still scheduled.
			if (tmpFile.exists() && !tmpFile.getAbsolutePath().equals(file.getAbsolutePath())) {
				Files.move(tmpFile, file);
			}
		} catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}

        if (vertx != null && storageClient != null && uploadPNGToS3) {
        	// The upload runs 100 ms later on a Vert.x timer instead of on the caller's thread.
        	vertx.setTimer(100, timerId -> {
        		logger.warn("writer uploading png {}", file.getName());
        		storageClient.save(getS3Path(file.getName()), file);
        	});
        }
	}
	
	public String getPreviewPath() {
		return file.getAbsolutePath();
	}
	
	public String getS3Path(String fileName) {
		// With folder "previews" and file "stream1.png", the result is "previews/stream1.png"
		// where the platform separator is a slash.
		return s3PreviewsFolderPath + File.separator + fileName;
	}



	@Override
	public synchronized void writePacket(AVPacket pkt, AVStream stream) 
	{
		if (!registeredStreamIndexList.contains(pkt.stream_index())) 
		{
			return;
		}
		
		writePacket(pkt, null, null);
	}
	
	@Override
	public synchronized void writePacket(AVPacket pkt, AVCodecContext codecContext) {

		if (!registeredStreamIndexList.contains(pkt.stream_index())) 
		{
			return;
		}
		
		writePacket(pkt, null, null);
	}
	
	private void writePacket(AVPacket pkt, AVRational srcTimebase, AVRational codecTB) 
	{
		if (!registeredStreamIndexList.contains(pkt.stream_index())) 
		{
			return;
		}
		
		FileOutputStream fos = null;
		try 
		{
			// A FileOutputStream opened this way truncates the file, so the temporary file only
			// ever holds the latest packet.
			fos = new FileOutputStream(tmpFile);

			byte[] data = new byte[pkt.size()];
			pkt.data().get(data);

			fos.write(data, 0, data.length);

			fos.close();
			// The processor receives the same bytes only after the file write succeeded; an
			// IOException skips it.
			if (deepLearningProcessor != null) {
				deepLearningProcessor.process(data);
			}

		} catch (IOException e) 
		{
			logger.error(ExceptionUtils.getStackTrace(e));

		}
		finally 
		{
			try {
				if (fos != null) 
				{
					fos.close();
				}
			} catch (IOException e) 
			{
				logger.error(ExceptionUtils.getStackTrace(e));
			}

		}
		
	}

	public void setOverwrite(boolean previewOverwrite) {
		this.overwrite = previewOverwrite;
	}

	public IDeepLearningProcessor getDeepLearningProcessor() {
		return deepLearningProcessor;
	}

	public void setDeepLearningProcessor(IDeepLearningProcessor deepLearningProcessor) {
		this.deepLearningProcessor = deepLearningProcessor;
	}
	


	public void setS3PreviewsFolderPath(String s3PreviewsFolderPath) {

		this.s3PreviewsFolderPath = s3PreviewsFolderPath;
	}
	
	public boolean isUploadingToS3()
	{
		return uploadPNGToS3;
	}

	@Override
	public boolean isCodecSupported(int codecId) {
		// Any codec id is accepted, since packets are written as raw bytes.
		return true;
	}

	@Override
	public AVFormatContext getOutputFormatContext() {
		// No FFmpeg output context is used; packets go straight to a file.
		return null;
	}
}
