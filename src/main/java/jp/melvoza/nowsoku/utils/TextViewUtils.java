package jp.melvoza.nowsoku.utils;

import android.graphics.Paint;
import android.text.TextPaint;

public final class TextViewUtils {

	private TextViewUtils() {

	}

	/**
	 * Height of one line drawn with the paint, from the top of the glyphs to the bottom.
	 */
	public static int getLineHeight(TextPaint paint) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Uses top and bottom, not ascent and descent, so the result includes extra room; top
		// -10.2 and bottom 3.1 give ceil(13.3) = 14.
		return (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
	}
}
