/*
 * Stores kaomoji history in the KAOMOJI_HISTORY table of the LocalDBHelper database, capped at
 * MAX_COUNT rows. selectAll returns kaomoji ordered by UPDATE_DATE, newest first. insertOrUpdate
 * runs inside one write transaction: a kaomoji already stored only gets a fresh UPDATE_DATE, while
 * a new one first evicts the oldest rows until there is room and is then inserted. The private
 * helpers all work on the database handed in by insertOrUpdate and never begin or end transactions
 * themselves. Each method is synchronized on the dao instance.
 */
package jp.melvoza.nowsoku.keyboard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.util.DBUtility;

class KaomojiHistoryDao {

    /**
     * Upper bound on stored rows, enforced before each new insert.
     */
    public static final int MAX_COUNT = 240;
    private final Context mContext;

    public KaomojiHistoryDao(final Context context) {
        mContext = context;
    }

    /**
     * 履歴全件取得
     *
     * @return 顔文字一覧
     */
    public synchronized List<String> selectAll() {
        final LocalDBHelper helper = LocalDBHelper.getInstance(mContext);
        final SQLiteDatabase db = helper.getReadableDatabase();
        try {
            db.beginTransaction();
            // Newest first, because UPDATE_DATE is refreshed every time a stored kaomoji is used
            // again.
            final Cursor cursor = db.rawQuery("select KAOMOJI "
                            + "from KAOMOJI_HISTORY "
                            + "order by UPDATE_DATE desc",
                    new String[]{});
            try {
                final int count = cursor.getCount();
                // An empty table returns the shared immutable empty list instead of a new
                // ArrayList.
                if (count == 0) {
                    return Collections.emptyList();
                }
                cursor.moveToFirst();

                final List<String> resultList = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    resultList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                return resultList;
            } finally {
                cursor.close();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 履歴更新
     *
     * @param dto 更新対象DTO
     */
    public synchronized void insertOrUpdate(final KaomojiFeed dto) {
        final LocalDBHelper helper = LocalDBHelper.getInstance(mContext);
        final SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            final String kaomoji = dto.getKaomoji();

            // Reuse only refreshes the date and leaves the row count unchanged, so no eviction is
            // needed.
            if (isExistByKaomoji(db, kaomoji)) {
                updateUpdateDate(db, kaomoji);
            } else {
                // 顔文字の登録件数
                final long count = getCount(db);

                // Example: a count of 240 deletes 1 row and a count of 245 deletes 6, leaving 239
                // rows before the insert brings the table back to 240.
                if (count >= MAX_COUNT) {
                    // 履歴が240件以上の場合には,古いデータを削除する

                    final int deleteCount = (int) (count - MAX_COUNT) + 1;

                    for (int i = 0; i < deleteCount; i++) {
                        final String oldestKaomoji = getOldestDataKaomoji(db);

                        // Stops early if the table runs out of rows before deleteCount is reached.
                        if (oldestKaomoji == null) {
                            break;
                        }
                        deleteByKaomoji(db, oldestKaomoji);
                    }
                }
                insert(db, dto);
            }
            // The transaction is marked successful only if nothing above threw. An exception from
            // deleteByKaomoji therefore rolls back the evictions as well.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private synchronized long getCount(final SQLiteDatabase db) {

        final SQLiteStatement stmt = db.compileStatement("select count(*) from KAOMOJI_HISTORY");
        try {
            // Any failure is reported as 0 rows, which skips eviction.
            return stmt.simpleQueryForLong();
        } catch (Exception e) {
            return 0;
        } finally {
            stmt.close();
        }
    }

    /**
     * 顔文字存在チェック
     *
     * @param db 端末内DB
     * @param kaomoji 登録対象の顔文字
     * @return 既に登録済みはtrue
     */
    private synchronized boolean isExistByKaomoji(final SQLiteDatabase db,
            final String kaomoji) {
        final SQLiteStatement stmt = db.compileStatement("select count(*) from KAOMOJI_HISTORY where KAOMOJI = ?");
        try {
            DBUtility.bindObjectArray(stmt, new Object[]{kaomoji});
            // A failure is reported to the tracker and treated as not found, which sends the call
            // down the insert path.
            return stmt.simpleQueryForLong() != 0;
        } catch (Exception e) {
            GATrackerV2.trackEventHandledExcepton(e);
            return false;
        } finally {
            stmt.close();
        }
    }

    /**
     * データ登録
     * @param db 端末内DB
     * @param dto 顔文字DTO
     */
    private synchronized void insert(
            final SQLiteDatabase db, final KaomojiFeed dto) {
        final Date updateDate = new Date();
        // Positional insert: values fill the table's columns in the order kaomoji, melvozaId,
        // update date.
        final SQLiteStatement stmt = db.compileStatement("insert into KAOMOJI_HISTORY values (?, ?, ?)");

        try {
            DBUtility.bindObjectArray(stmt, new Object[]{
                    dto.getKaomoji(),
                    dto.melvozaId,
                    updateDate
            });
            stmt.executeInsert();
        } catch (final Exception e) {
            // Insert errors are printed and swallowed, so insertOrUpdate still commits any
            // evictions made before the insert.
            e.printStackTrace();
        } finally {
            stmt.close();
        }
    }

    /**
     * 更新日時更新
     *
     * @param db 端末内DB
     * @param kaomoji 更新対象の顔文字
     */
    private synchronized void updateUpdateDate(
            final SQLiteDatabase db, final String kaomoji) {
        final Date updateDate = new Date();
        final SQLiteStatement stmt = db.compileStatement("update KAOMOJI_HISTORY set UPDATE_DATE = ? where KAOMOJI = ?");
        try {
            DBUtility.bindObjectArray(stmt, new Object[]{
                    updateDate,
                    kaomoji
            });
            stmt.execute();
        } catch (final Exception e) {
            // Errors are printed and swallowed, so the caller still commits.
            e.printStackTrace();
        } finally {
            stmt.close();
        }
    }

    /**
     * 顔文字で検索し、データを削除する
     *
     * @param db 端末内DB
     * @param kaomoji 顔文字
     */
    private synchronized void deleteByKaomoji(final SQLiteDatabase db, final String kaomoji) {
        // Removes every row holding this kaomoji. Exceptions propagate and roll back the enclosing
        // insertOrUpdate.
        final SQLiteStatement stmt = db.compileStatement("delete from KAOMOJI_HISTORY where KAOMOJI = ?");
        try {
            DBUtility.bindObjectArray(stmt, new Object[] {
                    kaomoji
            });
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * 最も古いデータを検索する
     *
     * @param db 端末内DB
     * @return 最も古いデータの顔文字。ない場合は null
     */
    private synchronized String getOldestDataKaomoji(final SQLiteDatabase db) {
        // Fetches only the single row with the earliest UPDATE_DATE.
        final Cursor cursor = db.rawQuery("select KAOMOJI " +
                "from KAOMOJI_HISTORY order by UPDATE_DATE asc limit 1", new String[]{});
        try {
            final int count = cursor.getCount();
            if (count == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

}
