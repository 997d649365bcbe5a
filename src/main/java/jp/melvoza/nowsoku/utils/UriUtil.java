/*
 * Encodes a bitmap as a PNG data URI. The quality argument has no effect on lossless PNG, and
 * NO_WRAP keeps the Base64 text free of line breaks.
 */
package jp.melvoza.nowsoku.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.apache.commons.io.IOUtils;

public final class UriUtil {
	
	private UriUtil() {
		
	}
	
	/**
	 * BitmapをData URI schemeに変換
	 * @param bmp
	 * @return data-uri
	 */
	public static String makeDataUriScheme(final Bitmap bmp) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			final String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			return "data:image/png;base64," + b64;
		} finally {
			IOUtils.closeQuietly(bos);
		}
	}

}
