/*
 * Checks that the post counter starts at one on a fresh database, rises by one per call and is
 * stored where KeyValueDao reads it.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;

import jp.melvoza.nowsoku.AppTestCase;
import jp.melvoza.nowsoku.db.KeyValueDao;

import org.junit.Test;

public class PostLogicTest extends AppTestCase {

    @Test
    public void postCountIsKeptInTheDatabase() {
        assertEquals(1, PostLogic.getInstance(app).incrementPostCount());
        assertEquals(2, PostLogic.getInstance(app).incrementPostCount());
        assertEquals(2, new KeyValueDao(app).getPostCount());
    }
}
