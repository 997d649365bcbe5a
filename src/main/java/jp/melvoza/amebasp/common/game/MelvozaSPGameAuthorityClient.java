/*
 * Base class for RPC clients that need game credentials: it builds signed game tokens and turns
 * device version strings into numbers. createGameToken appends a fresh UUID, the current time in
 * milliseconds, the game id and the game key to the caller's parameters and signs the whole list
 * with the game secret through SecretTokenCreator. Only the UUID, the timestamp and the signature
 * appear in the returned token. The three version helpers each return 1 for null, empty or
 * unparsable input.
 */
package jp.melvoza.amebasp.common.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.rpc.AbstractMelvozaSPRPCClient;
import jp.melvoza.amebasp.common.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MelvozaSPGameAuthorityClient extends AbstractMelvozaSPRPCClient {
	private static final Log log = LogFactory.getLog(MelvozaSPGameAuthorityClient.class);
	
	/**
	 * 前回処理で、ユーザ登録・引き継ぎのいずれかを実施したユーザID 
	 */
	protected static java.lang.String lastRegistEnrollmentMelvozaId = null;

	public MelvozaSPGameAuthorityClient(final MelvozaOAuthManager oauthManager) {
		super(oauthManager);
	}
	/**
	 * ゲームIDを返します。
	 * @return ゲームID
	 */
	protected long getGameId() {
		return MelvozaSPGameAuthorityConst.GAME_ID;
	}

	/**
	 * ゲームトークンを作成します。
	 *
	 * @param paramArray ゲームトークンの作成に利用される追加パラメータ群
	 * @return ゲームトークン
	 */
	protected String createGameToken(final Object... paramArray) {
		final List<Object> parameterList = new ArrayList<Object>();
		// Null or empty varargs are allowed and leave only the four fixed values to be signed.
		if (paramArray != null && paramArray.length != 0) {
			parameterList.addAll(Arrays.asList(paramArray));
		}

		final String uuidStr = UUID.randomUUID().toString();
		parameterList.add(uuidStr);
		final String timeStampStr = String.valueOf(System.currentTimeMillis());
		parameterList.add(timeStampStr);
		// Read through getGameId, so a subclass that overrides it changes the id that is signed.
		parameterList.add(getGameId());
		parameterList.add(MelvozaSPGameAuthorityConst.GAME_KEY);

		final String secretKey = SecretTokenCreator.createToken(MelvozaSPGameAuthorityConst.GAME_SECRET, parameterList.toArray(new Object[0]));
		// The signed list runs caller values, UUID, timestamp, game id, then game key, but the
		// token carries only "uuid:timestamp:signature"; caller values and the key are never part
		// of the result.
		return uuidStr + ":" + timeStampStr + ":" + secretKey;
	}

	
	/**
	 * 端末の文字列バージョン情報からメジャーバージョンを取得
	 *
	 * @param stringVersion 文字列バージョン
	 * @return メジャーバージョン
	 */
	protected int getMajorVersionFromStringVersion(final String stringVersion) {
		// 1 is the fallback for null, empty and non-numeric input.
		int majorVersion = 1;

		if (stringVersion == null || "".equals(stringVersion)) {
			return majorVersion;
		}

		// Takes the text before the first dot: "4.1.2" gives "4" and 4, "4" gives 4, and "x.1"
		// fails to parse and returns 1.
		final int position = stringVersion.indexOf('.');
		String majorVersionStr;
		if (position != -1) {
			majorVersionStr = stringVersion.substring(0, position);
		} else {
			majorVersionStr = stringVersion;
		}
		try {
			majorVersion = Integer.parseInt(majorVersionStr);
		} catch (final NumberFormatException e) {
			//  Do nothing
		}

		return majorVersion;
	}

	/**
	 * 端末の文字列バージョン情報からマイナーバージョンを取得
	 *
	 * @param stringVersion 文字列バージョン
	 * @return マイナーバージョン
	 */
	protected int getMinorVersionFromStringVersion(final String stringVersion) {
		int minorVersion = 1;

		if (stringVersion == null || "".equals(stringVersion)) {
			return minorVersion;
		}

		// Text between the first dot and the next one: "4.1.2" gives 1.
		final int position = stringVersion.indexOf('.');
		String minorVersionStr;
		if (position != -1) {
			final int end = stringVersion.indexOf('.', position + 1);
			minorVersionStr = stringVersion.substring(position + 1, end != -1 ? end : stringVersion.length());
		} else {
			// With no dot there is no minor part: "4" is 4.0.
			minorVersionStr = "0";
		}
		try {
			// A gap after the dot, as in "4.", leaves an empty string, which fails to parse and
			// returns 1.
			minorVersion = Integer.parseInt(minorVersionStr);
		} catch (final NumberFormatException e) {
			//  Do nothing
		}

		return minorVersion;
	}

	/**
	 * 端末の文字列バージョン情報から数値バージョンを取得
	 *
	 * @param stringVersion 文字列バージョン
	 * @return 数値バージョン
	 */
	protected int getConvertVersionFromStringVersion(final String stringVersion) {
		int convertVersion = 1;

		if (stringVersion == null || "".equals(stringVersion)) {
			return convertVersion;
		}

		// Dots and then underscores are replaced with nothing before the rest is parsed as one
		// integer, so "4.1.2" gives 412; a result too long for int fails to parse and returns 1.
		String resultStr = StringUtil.replace(stringVersion, ".", "");
		resultStr = StringUtil.replace(resultStr, "_", "");
		try {
			convertVersion = Integer.parseInt(resultStr);
		} catch (final NumberFormatException e) {
			//  Do nothing
		}
		return convertVersion;
	}
}
