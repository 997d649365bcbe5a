/*
 * Returns a path's File.length in bytes, which is 0 for a missing file.
 */
package jp.melvoza.nowsoku.utils;

import java.io.File;

public final class FileUtils {

	
	private FileUtils() {
		
	}
	
	public long getFileSize(final String path) {
		final File file = new File(path);
		return file.length();
	}
	
}
