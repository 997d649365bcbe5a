/*
 * Builds a version-2 database by hand, with an old favourites table, a frame row and a favourite
 * whose JSON is malformed, then checks that creating and destroying a NetaObjectManager upgrades
 * it to version 4. The favourite must come back through NetaLogic with its counts parsed, and the
 * frame table is left empty.
 */
package jp.melvoza.nowsoku.neta;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.melvoza.nowsoku.AppTestCase;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.logic.NetaLogic;

import org.junit.Test;

public class NetaObjectManagerTest extends AppTestCase {

    @Test
    public void upgradeMovesTheOldFavouritesIntoTheNewDatabase() {
        SQLiteDatabase old = app.openOrCreateDatabase("DB_melvoza_nowsoku", 0, null);
        old.execSQL("create table T_neta_favorite (title text not null, json text not null)");
        old.execSQL("create table T_frame (id text not null, sortindex integer not null, data text not null,"
                + " lflg text not null, furl text not null)");
        old.execSQL("insert into T_frame values ('1', 1, 'x', '0', 'http://now.melvoza.jp/f.png')");
        // Version 2 wrote the comment counts with stray quotes after them, which the upgrade blanks.
        old.execSQL("insert into T_neta_favorite values (?, ?)", new Object[] { "雪",
                "{\"type\":2,\"title\":\"雪\",\"url\":\"http://now.melvoza.jp/now/search?query=snow\","
                + "\"commentCount\": 7\",\"totalCommentCount\": 9\"}" });
        old.setVersion(2);
        // Closing releases the file before the manager opens it.
        old.close();

        new NetaObjectManager(app).destroy();

        List<NetaDto> favorites = NetaLogic.getInstance(app).getFavoriteNetaList();
        assertEquals(1, favorites.size());
        assertEquals("雪", favorites.get(0).getTitle());
        assertEquals(7, favorites.get(0).getCommentCount());
        assertEquals(9, favorites.get(0).getTotalCommentCount());
        // The same file name is reopened to read its version and frame rows directly.
        SQLiteDatabase upgraded = app.openOrCreateDatabase("DB_melvoza_nowsoku", 0, null);
        assertEquals(4, upgraded.getVersion());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(upgraded, "T_frame"));
        upgraded.close();
    }
}
