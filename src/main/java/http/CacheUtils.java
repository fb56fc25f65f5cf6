package http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Part content downloaded into a file in the cache directory, so that it can be shown by a file
 * URL (inline images) or copied again later.
 */
public class CacheUtils implements Element2 {

	private static File cacheDir;

	private final File file;

	public static void setCacheDir(File dir) {
		cacheDir = dir;
	}

	public CacheUtils(InputStream in) throws IOException {
		file = File.createTempFile("part", ".tmp", cacheDir);
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
