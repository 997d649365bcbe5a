/*
 * Static entry points for kaomoji history: each call creates a new KaomojiHistoryDao, so
 * registHistory records a use and getHistoryList returns stored kaomoji newest first.
 */
package jp.melvoza.nowsoku.keyboard;

import android.content.Context;

import java.util.List;

public final class KaomojiUtility {

    private static final String TAG = KaomojiUtility.class.getSimpleName();

    private KaomojiUtility() {
    }

    public static void registHistory(final KaomojiFeed dto, final Context context) {
    	KaomojiHistoryDao dao = new KaomojiHistoryDao(context);
    	dao.insertOrUpdate(dto);
	}

	public static List<String> getHistoryList(Context context){
		KaomojiHistoryDao dao = new KaomojiHistoryDao(context);
    	return dao.selectAll();
	}
}
