/*
 * Builds an Intent for sending mail, choosing its form from the SIM operator code read through
 * TelephonyManager. When getSimOperator yields SIM_DOCOMO the Intent is an ACTION_SENDTO with a
 * mailto: URI; any other result, including SIM_AU and SIM_SOFTBANK, gets an ACTION_SEND of type
 * message/rfc822.
 */
package jp.melvoza.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * メールクライアント操作用
 */
public class MailUtil {

	private MailUtil() {
		
	}
	
	/** SIM 不明 */
	private static final int SIM_OTHER = 0;
	
	/** SIM docomo */
	private static final int SIM_DOCOMO = 1;
	
	/** SIM au */
	private static final int SIM_AU = 2;
	
	/** SIM  ソフトバンク */
	private static final int SIM_SOFTBANK = 3;
	
	/**
	 * メール送信用Intentを返す。
	 * docomoのSIMではmailto:のACTION_SENDTO、それ以外ではACTION_SENDを使う。
	 * @param context context
	 * @param address 宛先アドレス
	 * @return メール送信用Intent
	 */
	public static Intent getMailIntent(Context context, String address) {
		Intent ret;
		
		/* docomoのSIMの場合のみmailto:で送信する */
		if ( getSimOperator(context) == SIM_DOCOMO) {
			// A null address leaves a bare mailto: URI, so the mail app opens with no recipient.
			String uri = "mailto:";
			if (address != null) {
				uri += address;
			}
			Uri data = Uri.parse( uri );
			ret = new Intent( Intent.ACTION_SENDTO, data );
		} else {
			/* それ以外はメールの種類を指定して送信する */
			ret = new Intent(Intent.ACTION_SEND);
			ret.setType( "message/rfc822" );
			// Null or empty addresses add no EXTRA_EMAIL, leaving the recipient blank.
			if(address != null && !address.equals("")) {
			    ret.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
			}
		}
		// FLAG_ACTIVITY_NEW_TASK lets the Intent be started from a Context that is not an
		// Activity.
		ret.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		return ret;
	}
	
	/**
	 * メール送信用Intentを返す。
	 * docomoのSIMでは指定URLのACTION_SENDTO、それ以外ではACTION_SENDを使う。
	 * @param context context
	 * @param url mailto:のURL
	 * @return メール送信用Intent
	 */
	public static Intent getMailIntentFromUrl(Context context, String url) {
		Intent ret;
		
		/* docomoのSIMの場合のみURLで送信する */
		if ( getSimOperator(context) == SIM_DOCOMO) {
			Uri data = Uri.parse(url);
			ret = new Intent( Intent.ACTION_SENDTO, data );
		} else {
			/* それ以外はメールの種類を指定して送信する */
			ret = new Intent(Intent.ACTION_SEND);
			ret.setType( "message/rfc822" );
		}
		ret.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		return ret;
	}
	
	/**
	 * SIMオペレータ取得
	 * @param context context
	 * @return SIM種別
	 */
	private static int getSimOperator(Context context) {
		TelephonyManager manager =
				(TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
		
		int result = SIM_OTHER;
		
		String operator = manager.getSimOperator();
		
		if (operator != null) {
		    // Exact string comparisons; a null operator or any code other than these three leaves
		    // SIM_OTHER. The codes differ, so at most one if matches.
		    if (operator.equals("44010")) result = SIM_DOCOMO;
			if (operator.equals("44054")) result = SIM_AU;
			if (operator.equals("44020")) result = SIM_SOFTBANK;
		}
		
		return result;
	}

}
