/*
 * Extends the base DAO with two text columns, insert_date and update_date, which hold the time of
 * the write as a 14-digit local timestamp from getNow. Inserts and replaces go through
 * toMapInternal or the batch insert and set both columns to the same value, while updates set only
 * update_date, so insert_date keeps its value across updates. Reads copy both columns back into
 * the entity, and selectAllOrderByUpdateDate and selectLastUpdated sort on update_date as text.
 */
package jp.melvoza.framework.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BaseDateDao<T extends BaseDateEntity> extends AbstractDao<T> {
    public static final String TAG = BaseDateDao.class.getSimpleName();
    public static final boolean DEBUG = true;

    // 作成日時のカラム名
    protected static final String INSERT_DATE = "insert_date";
    // 更新日時のカラム名
    protected static final String UPDATE_DATE = "update_date";

    /**
     * SimpleDateFormat is not thread-safe, so every use below holds its monitor; it formats in the
     * default time zone, the same one BaseDateEntity parses in.
     */
    protected static final DateFormat mDateFormat = new SimpleDateFormat(BaseDateEntity.DB_DATE_FORMAT, Locale.getDefault());

    public BaseDateDao(SQLiteOpenHelper sqLiteOpenHelper) {
        super(sqLiteOpenHelper);
    }

    /* override */

    protected T toEntityInternal(SimpleCursor c) {
        // Same mapping as the base class plus the two date strings, copied as stored.
        T object = toEntity(c);
        object._id = c.getLong(ID);
        object.insert_date = c.getString(INSERT_DATE);
        object.update_date = c.getString(UPDATE_DATE);

        return object;
    }

    protected HashMap<String, Object> toMapInternal(T object) {
        // One timestamp is used for both columns, so a freshly written row has insert_date equal
        // to update_date.
        final String strNow = getNow();

        HashMap<String, Object> values = toMap(object);
        if (object._id >= 0) {
            values.put(ID, object._id);
        }
        values.put(UPDATE_DATE, strNow);
        values.put(INSERT_DATE, strNow);

        return values;
    }

    public List<T> selectAllOrderByUpdateDate(boolean asc) {
        // The format is fixed-width with the most significant field first, so for four-digit years
        // text order equals time order and ORDER BY on the string sorts by time.
        final String strQuery = (asc ? " ORDER BY " + UPDATE_DATE + " ASC" : " ORDER BY " + UPDATE_DATE + " DESC");

        return selectAll(strQuery);
    }

    public T selectLastUpdated() {
        // Returns the row with the greatest update_date, or null for an empty table or a failed
        // query; among rows written in the same second, LIMIT 1 keeps one of them with no defined
        // choice.
        T t = null;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("* ");
        sb.append("FROM ");
        sb.append(getTableName());
        sb.append(" ORDER BY ");
        sb.append(UPDATE_DATE);
        sb.append(" DESC ");
        sb.append("LIMIT 1 ");

        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sb.toString(), null);
            if (c.moveToFirst()) {
                SimpleCursor sc = new SimpleCursor(c);

                // Maps the same fields as toEntityInternal.
                t = toEntity(sc);
                t._id = sc.getLong(ID);
                t.insert_date = sc.getString(INSERT_DATE);
                t.update_date = sc.getString(UPDATE_DATE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return t;
    }

    public int insert(List<T> list) {
        int insertedNum = 0;
        // getNow is called once for the whole batch, so every row inserted here gets the same
        // timestamp.
        final String strNow = getNow();
        final List<T> stamped = new ArrayList<T>();

        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            for (T object : list) {
                // Builds the same map as toMapInternal inline, so that strNow is reused instead of
                // reading the clock for each row.
                HashMap<String, Object> values = toMap(object);
                if (object._id >= 0) {
                    values.put(ID, object._id);
                }
                values.put(UPDATE_DATE, strNow);
                values.put(INSERT_DATE, strNow);

                final long id = execInsertNoTransaction(db, getTableName(), null, values);
                if (id >= 0) {
                    if (object._id < 0) {
                        stamped.add(object);
                    }
                    object._id = id;
                    insertedNum++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The rollback drops every row of the batch, so the ids given to them are taken back.
            for (T object : stamped) {
                object._id = -1;
            }
            return -1;
        } finally {
            db.endTransaction();
        }

        return insertedNum;
    }

    protected boolean update(T t, String where, String[] args) {
        boolean result = false;
        final String strNow = getNow();

        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            HashMap<String, Object> values = toMap(t);
            // Only update_date is set; insert_date stays out of the SET list, so the stored
            // creation time survives.
            values.put(UPDATE_DATE, strNow);

            result = execUpdateNoTransaction(db, getTableName(), values, where, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    public int update(List<T> list) {
        int updatedNum = 0;
        // One timestamp is shared by every row updated in this batch.
        final String strNow = getNow();

        StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(ID);
        sbWhere.append("=?");

        final String where = sbWhere.toString();
        final String[] args = new String[1];
        boolean result = false;

        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T object : list) {
                HashMap<String, Object> values = toMap(object);
                values.put(UPDATE_DATE, strNow);
                args[0] = Long.toString(object._id);

                result = execUpdateNoTransaction(db, getTableName(), values, where, args);
                if (result) {
                    updatedNum++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return updatedNum;
    }

    /* support */

    protected String formatDate(Date date) {
        final String str;
        synchronized (mDateFormat) {
            // Formats any Date into the stored column format, under the same lock as getNow.
            str = mDateFormat.format(date);
        }

        return str;
    }

    protected String getNow() {
        final String strNow;
        synchronized (mDateFormat) {
            // Second precision: writes in the same second get equal strings.
            strNow = mDateFormat.format(new Date());
        }

        return strNow;
    }

    /* factory */

    protected static String createTable(String tableName, String src) {

        // Appends the two date columns after src, e.g. ("memo", "title TEXT") gives "...(_id
        // INTEGER PRIMARY KEY NOT NULL,title TEXT,update_date TEXT,insert_date TEXT)".
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append("(");
        sb.append(ID);
        sb.append(" INTEGER PRIMARY KEY NOT NULL,");
        sb.append(src);
        sb.append(",");
        sb.append(UPDATE_DATE);
        sb.append(" TEXT,");
        sb.append(INSERT_DATE);
        sb.append(" TEXT)");

        return sb.toString();
    }
}
