/*
 * Writes each encoded preview packet as a standalone image file and atomically replaces the
 * previous one. On trailer it moves that file to its final name and can schedule an upload to
 * storage. init calls the inherited init with the name plus "_finished", which yields the final
 * file, and also resolves tmpFile as the live preview path. writePacket writes to a ".tmp" sibling
 * and moves it over tmpFile. writeTrailer moves tmpFile onto file. Packets are written only for
 * stream indexes registered through addStream, and prepareIO opens no output context.
 */
package io.meltedor.enterprise.preview;

import io.meltedor.muxer.Muxer;
import io.meltedor.storage.StorageClient;
import io.vertx.core.Vertx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.red5.server.api.scope.IScope;

public class PreviewMuxer extends Muxer {

	

	private StorageClient storageClient;
	
	private File tmpFile;
	private String s3PreviewsFolderPath= null;
	private boolean overwrite = false;
	
	private boolean uploadPreviewToS3 = true;


	/**
	 * The value 4 bit of uploadExtensionsToS3 enables preview upload. A mask of 5 (binary 101) has
	 * it set; a mask of 3 does not.
	 */
	private static final int PREVIEW_UPLOAD_TO_S3_BIT = 4;
	
	public PreviewMuxer(Vertx vertx, StorageClient storageClient, int uploadExtensionsToS3, String previewFormat) {
		super(vertx);
		format = "image2";

		if ((uploadExtensionsToS3 & PREVIEW_UPLOAD_TO_S3_BIT) == 0) {
			uploadPreviewToS3 = false;
		}
		
		// An unrecognised format leaves extension at its inherited value.
		if ("jpg".equals(previewFormat) ) {
			extension = ".jpg";
		}
		else if ("png".equals(previewFormat)) {
			extension = ".png";
		}
		else if ("webp".equals(previewFormat)) {
			extension = ".webp";
		}
		
		this.storageClient = storageClient;
	}
	
	@Override
	public void init(IScope scope, String name, int resolutionHeight, String subFolder, int bitrate) {
		// Passes the current overwrite value, which is false by default, so setOverwrite must be
		// called before init to take effect.
		init(scope, name+ "_finished", resolutionHeight, overwrite, subFolder, bitrate);
		
		tmpFile = getPreviewFile(scope, name, extension);
	}

	
	@Override
	public synchronized boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
		
		// The codec and context are ignored; only the stream index is registered.
		return addStream((AVCodecParameters)null, (AVRational)null, streamIndex);
	}
	
	public synchronized boolean addStream(AVCodecParameters codecParameters, AVRational timebase, int streamIndex) {
		registeredStreamIndexList.add(streamIndex);

		return true;
		
	}
	

	
	public File getResourceFile(IScope scope, String name, String extension,  String subFolder) {
		return getPreviewFile(scope, name, extension);
	}
	
	@Override
	public synchronized boolean prepareIO() {
		//do nothing
		return true;
	}
	
	
	@Override
	public synchronized void writeTrailer() {
		logger.info("Writing trailer for preview muxer:{}", streamId);
		
		try {
			boolean fileExist = tmpFile.exists();
			// The move is skipped when no preview was ever written or when tmpFile already
			// resolves to the final path.
			if (fileExist && !tmpFile.getAbsolutePath().equals(file.getAbsolutePath())) { 
				logger.info("Creating file:{} ", tmpFile.getName()); 
				Files.move(tmpFile.toPath(), file.toPath(), 
					StandardCopyOption.REPLACE_EXISTING, 
					StandardCopyOption.ATOMIC_MOVE); 
			}
			else {
				logger.warn("tmpfile({}) file:{} ", tmpFile.getName(), fileExist);
			}
			
		}
		catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		
		
		if (vertx != null && storageClient != null  && uploadPreviewToS3) {
			// The upload runs on a Vert.x timer about 100 ms later, after this method has
			// returned.
			vertx.setTimer(100, timerId->{
				logger.warn("writer uploading preview {}",  file.getName());
				storageClient.save(getS3Path(file.getName()), file);
			});

		}
	}
	
	
	public String getPreviewPath() {
		return file.getAbsolutePath();
	}

	public String getS3Path(String fileName) {
		
		// For example, folder "previews" and file "s1.png" give "previews/s1.png" on systems where
		// the separator is "/".
		return s3PreviewsFolderPath+File.separator+fileName;
	}

	
	public synchronized void writePacket(AVPacket pkt, AVStream stream) {
	
		// Both public overloads filter unregistered streams and then drop the stream or context
		// arguments before delegating.
		if (!registeredStreamIndexList.contains(pkt.stream_index())) {
			return;
		}
		
		writePacket(pkt, null, null);
	}
	
	@Override
	public synchronized void writePacket(AVPacket pkt,  AVCodecContext codecContext) {
		
		if (!registeredStreamIndexList.contains(pkt.stream_index())) {
			return;
		}
		
		writePacket(pkt, null, null);
		
	}
	
	private void writePacket(AVPacket pkt, AVRational inputTimebase, AVRational outputTimebase) {
		if (!registeredStreamIndexList.contains(pkt.stream_index())) {
			return;
		}
		
		FileOutputStream fos = null;
		try {
			// The whole packet is written to the ".tmp" file and then moved atomically, so readers
			// of tmpFile never see a partial image. Each packet replaces the previous preview.
			File localTmpFile = new File(tmpFile.getAbsolutePath()+".tmp");
			
			fos = new FileOutputStream(localTmpFile);
			
						
			byte[] data = new byte[pkt.size()];
			
			pkt.data().get(data);
			
			fos.write(data, 0, data.length);
			
			fos.close();
			
			Files.move(localTmpFile.toPath(), tmpFile.toPath(), 
					StandardCopyOption.REPLACE_EXISTING, 
					StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			}
			 
		}
		
		logger.info("writePacket for stream:{} and file:{}",streamId, tmpFile.getName());
	}
	
	public void setOverwrite(boolean previewOverwrite) {
		this.overwrite  = previewOverwrite;
	}
	
	public void setS3PreviewsFolderPath(String s3PreviewsFolderPath) {
		this.s3PreviewsFolderPath = s3PreviewsFolderPath;
	}

	
	public boolean isUploadingToS3() {
		return uploadPreviewToS3;
	}

	@Override
	public boolean isCodecSupported(int codecId) {
		// Accepts any codec id, since packets are written out as raw bytes.
		return true;
	}
	
	public AVFormatContext getOutputFormatContext() {
		return null;
	}

}
