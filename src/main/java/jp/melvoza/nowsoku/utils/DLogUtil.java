/*
 * Dumps the current values of a WebView's WebSettings to the verbose log under the caller's tag,
 * one line per getter, for debugging.
 */
package jp.melvoza.nowsoku.utils;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;

public final class DLogUtil {
	
	private DLogUtil() {
		
	}

	/**
	 * The lint suppression only silences API-level warnings and adds no runtime check, so this
	 * must run on a platform level that provides every getter called here.
	 */
	@SuppressLint("NewApi")
	public static void logWebSettings(String tag, WebSettings settings) {
		// Format specifiers follow each getter's return type: %b for booleans, %d for ints, and %s
		// for strings and for enum values such as zoom density, layout algorithm, plugin state and
		// text size, which print their constant names.
		DLog.v(tag, "enableSmoothTransition : %b", settings.enableSmoothTransition());
		DLog.v(tag, "getAllowContentAccess : %b", settings.getAllowContentAccess());
		DLog.v(tag, "getAllowFileAccess : %b", settings.getAllowFileAccess());
		DLog.v(tag, "getBlockNetworkImage : %b", settings.getBlockNetworkImage());
		DLog.v(tag, "getBlockNetworkLoads : %b", settings.getBlockNetworkLoads());
		DLog.v(tag, "getBuiltInZoomControls : %b", settings.getBuiltInZoomControls());
		// The cache mode prints as its raw int constant, not a name.
		DLog.v(tag, "getCacheMode : %d", settings.getCacheMode());
		DLog.v(tag, "getCursiveFontFamily : %s", settings.getCursiveFontFamily());
		DLog.v(tag, "getDatabaseEnabled : %b", settings.getDatabaseEnabled());
		DLog.v(tag, "getDatabasePath : %s", settings.getDatabasePath());
		DLog.v(tag, "getDefaultFixedFontSize : %d", settings.getDefaultFixedFontSize());
		DLog.v(tag, "getDefaultFontSize : %d", settings.getDefaultFontSize());
		DLog.v(tag, "getDefaultTextEncodingName : %s", settings.getDefaultTextEncodingName());
		DLog.v(tag, "getDefaultZoom : %s", settings.getDefaultZoom());
		DLog.v(tag, "getDisplayZoomControls : %b", settings.getDisplayZoomControls());
		DLog.v(tag, "getDomStorageEnabled : %b", settings.getDomStorageEnabled());
		DLog.v(tag, "getFantasyFontFamily : %s", settings.getFantasyFontFamily());
		DLog.v(tag, "getFixedFontFamily : %s", settings.getFixedFontFamily());
		DLog.v(tag, "getJavaScriptCanOpenWindowsAutomatically : %b", settings.getJavaScriptCanOpenWindowsAutomatically());
		DLog.v(tag, "getJavaScriptEnabled : %b", settings.getJavaScriptEnabled());
		DLog.v(tag, "getLayoutAlgorithm : %s", settings.getLayoutAlgorithm());
		DLog.v(tag, "getLightTouchEnabled : %b", settings.getLightTouchEnabled());
		DLog.v(tag, "getLoadWithOverviewMode : %b", settings.getLoadWithOverviewMode());
		DLog.v(tag, "getLoadsImagesAutomatically : %b", settings.getLoadsImagesAutomatically());
		DLog.v(tag, "getMinimumFontSize : %d", settings.getMinimumFontSize());
		DLog.v(tag, "getMinimumLogicalFontSize : %d", settings.getMinimumLogicalFontSize());
		DLog.v(tag, "getPluginState : %s", settings.getPluginState());
		DLog.v(tag, "getSansSerifFontFamily : %s", settings.getSansSerifFontFamily());
		DLog.v(tag, "getSaveFormData : %b", settings.getSaveFormData());
		DLog.v(tag, "getSavePassword : %b", settings.getSavePassword());
		DLog.v(tag, "getSerifFontFamily : %s", settings.getSerifFontFamily());
		DLog.v(tag, "getStandardFontFamily : %s", settings.getStandardFontFamily());
		// getTextSize returns an enum, hence %s, unlike the int getTextZoom below.
		DLog.v(tag, "getTextSize : %s", settings.getTextSize());
		DLog.v(tag, "getTextZoom : %d", settings.getTextZoom());
		DLog.v(tag, "getUseWideViewPort : %b", settings.getUseWideViewPort());
		DLog.v(tag, "getUserAgentString : %s", settings.getUserAgentString());
		DLog.v(tag, "supportMultipleWindows : %b", settings.supportMultipleWindows());
		DLog.v(tag, "supportZoom : %b", settings.supportZoom());
	}
}
