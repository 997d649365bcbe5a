/*
 * Exercises MelvozaPatriotLogDao on the app's database: inserting gives distinct row ids and
 * stamps equal insert and update dates, selectAll returns the first inserted row first, and delete
 * accepts a row or its id. An unsaved entity has no dates. A row whose insert date is backdated
 * counts as expired, so selectUnExpired skips it and deleteExpired removes it.
 */
package jp.melvoza.nowsoku.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import jp.melvoza.nowsoku.AppTestCase;

import org.junit.Test;

public class MelvozaPatriotLogDaoTest extends AppTestCase {

    @Test
    public void insertSelectAndDeleteStampDatesAndIds() {
        MelvozaPatriotLogDao dao = new MelvozaPatriotLogDao(app);
        long first = dao.insert(new MelvozaPatriotLogEntity("view", "tap_neta", "nowsoku://top"));
        long second = dao.insert(new MelvozaPatriotLogEntity("post_entry", null, null));
        assertTrue(first >= 0);
        assertNotEquals(first, second);

        List<MelvozaPatriotLogEntity> rows = dao.selectAll();
        assertEquals(2, rows.size());
        MelvozaPatriotLogEntity row = rows.get(0);
        assertEquals(first, row.getId());
        assertEquals("view", row.getAction());
        assertEquals("tap_neta", row.getSubAction());
        assertEquals("nowsoku://top", row.getActionParam());
        assertEquals(row.insertDate(), row.updateDate());
        // The stored insert date must parse back to within five seconds of now.
        assertTrue(Math.abs(row.parseInsertDate().getTime() - new Date().getTime()) < 5000);

        assertTrue(dao.delete(row));
        assertTrue(dao.delete(second));
        assertEquals(0, dao.selectAll().size());
    }

    @Test
    public void aRowNotYetStoredHasNoDates() {
        MelvozaPatriotLogEntity row = new MelvozaPatriotLogEntity("view", null, null);
        assertNull(row.parseInsertDate());
        assertNull(row.parseUpdateDate());
    }

    @Test
    public void expiredRowsAreNeitherResentNorKept() {
        MelvozaPatriotLogDao dao = new MelvozaPatriotLogDao(app);
        long old = dao.insert(new MelvozaPatriotLogEntity("old", null, null));
        for (int i = 0; i < 3; i++) {
            dao.insert(new MelvozaPatriotLogEntity("new" + i, null, null));
        }
        // Backdates only the first row through raw SQL on the patriot_log table, so it alone is
        // expired.
        MelvozaPatriotLogDbHelper.getInstance(app).getWritableDatabase().execSQL(
                "UPDATE patriot_log SET insert_date = ? WHERE _id = ?", new Object[] { "20000101000000", old });

        // Two is a limit: three unexpired rows exist, and the oldest of them, new0, comes first.
        List<MelvozaPatriotLogEntity> unexpired = dao.selectUnExpired(60, 2);
        assertEquals(2, unexpired.size());
        assertEquals("new0", unexpired.get(0).getAction());

        dao.deleteExpired(60);
        List<MelvozaPatriotLogEntity> rest = dao.selectAll();
        assertEquals(3, rest.size());
        for (MelvozaPatriotLogEntity row : rest) {
            assertTrue(row.getAction().startsWith("new"));
        }
    }
}
