package io.meltedor.storage;

import java.io.File;

/**
 * Object storage (e.g. S3) that files such as previews are uploaded to
 */
public abstract class StorageClient {

	/** Uploads file under key */
	public abstract void save(String key, File file);
}
