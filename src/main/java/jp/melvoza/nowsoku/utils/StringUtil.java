/*
 * Converts full-width Latin letters, digits and the full-width ! and ? to their ASCII forms,
 * copying every other character unchanged.
 */
package jp.melvoza.nowsoku.utils;

import android.util.SparseIntArray;

public final class StringUtil {
	
	private StringUtil() {
		
	}
	
	/**
	 * 全角英数を半角に変換
	 * @param zenkaku
	 * @return
	 */
	public static String zenkakuToHankaku(final String zenkaku) {
		
		final StringBuilder sb = new StringBuilder();
		
        final SparseIntArray map = new SparseIntArray();
        map.append(0xff01, 0x0021); // ! 
        map.append(0xff1f, 0x003f); // ? 

        for (int i = 0; i < zenkaku.length(); i++) {

            char c = zenkaku.charAt(i);

            // Each range is shifted by a fixed offset. For example, full-width 'a' at 0xff41 minus
            // (0xff41 - 'a') lands on 'a'.
            if (0xff41 <= c && c <= 0xff5a) {
                // [a-z]
                c-= (0xff41 - 'a');
            } else if (0xff21 <= c && c <= 0xff3a) {
                // [A-Z]
                c-= (0xff21 - 'A');
            } else if (0xff10 <= c && c <= 0xff19) {
                // [0-9]
                c-= (0xff10 - '0');
            } else {
                // symbols
                int hankaku = map.get(c);
                // SparseIntArray.get returns 0 for a missing key, so 0 means no mapping and the
                // character is kept.
                if (hankaku != 0) {
                    c = (char) hankaku;
                }
            }
            sb.append(c);
        }

        return sb.toString();
	}
}
