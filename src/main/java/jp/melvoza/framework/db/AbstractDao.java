/*
 * Maps entity objects of type T to rows of one SQLite table keyed by an integer _id column, while
 * subclasses supply the table name and the conversions between a row and an entity. Reads build a
 * SELECT, walk the cursor and pass each row through toEntityInternal. Writes turn an entity into a
 * column-to-value map with toMap or toMapInternal and hand it to one of the exec...NoTransaction
 * helpers, which build, bind and run the SQL inside a transaction opened by the calling public
 * method. Failures are caught and show up only in the return value: an empty or partial list or
 * null for reads, and false, -1 or a count for writes.
 */
package jp.melvoza.framework.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * T must extend AbstractEntity, whose _id field is read and written here; a negative _id marks an
 * entity not yet stored, and -1 is what a rolled-back batch insert writes back.
 */
public abstract class AbstractDao<T extends AbstractEntity> {
    public static final String TAG = AbstractDao.class.getSimpleName();
    public static final boolean DEBUG = true;

    /**
     * Key column name used by every query here; createTable declares it INTEGER PRIMARY KEY, so in
     * SQLite it is the rowid.
     */
    protected static final String ID = "_id";

    /**
     * Each operation asks this helper for the writable database, reads included.
     */
    protected final SQLiteOpenHelper mSQLiteOpenHelper;

    public AbstractDao(SQLiteOpenHelper sqLiteOpenHelper) {
        mSQLiteOpenHelper = sqLiteOpenHelper;
    }

    /* implements */

    abstract protected String getTableName();

    /**
     * Builds an entity from the cursor's current row; it need not set _id, because
     * toEntityInternal fills it in afterwards from the _id column.
     */
    abstract protected T toEntity(SimpleCursor c);

    /**
     * Returns the column-to-value map for an entity, without _id; callers put _id and, in
     * subclasses, the date columns into the map they get back, so each call should hand out its
     * own map. Values are later bound as text through toString, with null bound as SQL NULL.
     */
    abstract protected HashMap<String, Object> toMap(T entity);

/* common */

    /**
     * id順で全データ取得
     */
    public List<T> selectAll() {

        // A null suffix makes selectAll(String) add nothing, so no ORDER BY is sent.
        return selectAll(null);
    }

    /**
     * id順で全データを指定数取得
     */
    public List<T> selectAll(int limitNum) {

        // The leading space is needed because the suffix is glued straight after the table name;
        // e.g. limitNum 10 gives "SELECT * FROM t LIMIT 10". In SQLite a negative limit means no
        // limit.
        final String strQuery = " LIMIT " + limitNum;

        return selectAll(strQuery);
    }

    /**
     * 全データ取得
     *
     * @param isAsc _idの昇順か降順か指定
     */
    public List<T> selectAll(boolean isAsc) {

        // Ascending passes null, so no ORDER BY is added at all; only descending order is spelled
        // out.
        final String strQuery = (isAsc ? null : " ORDER BY " + ID + " DESC");

        return selectAll(strQuery);
    }

    /**
     * 全データ取得
     */
    protected List<T> selectAll(String strQuery) {
        // strQuery is a raw suffix appended after the table name, so it must start with a space
        // and may hold ORDER BY, LIMIT or a whole " WHERE ..." clause; no bind arguments are
        // passed with it.
        List<T> list = new ArrayList<T>();
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        sb.append("* ");
        sb.append("FROM ");
        sb.append(getTableName());

        if (!TextUtils.isEmpty(strQuery)) {
            sb.append(strQuery);
        }

        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(sb.toString(), null);
            // moveToFirst returns false on an empty result, so the loop never runs and an empty
            // list is returned.
            boolean hasRow = c.moveToFirst();
            while (hasRow) {
                SimpleCursor sc = new SimpleCursor(c);

                T object = toEntityInternal(sc);

                list.add(object);

                hasRow = c.moveToNext();
            }

        } catch (SQLException e) {
            // An SQLException ends the scan; rows already read stay in the list, so the caller
            // gets a partial list rather than an error.
            e.printStackTrace();
        } finally {
            // c is still null if rawQuery threw, hence the check before close.
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * _idを指定してデータ取得
     */
    public T selectById(long _id) {
        // Stays null when no row has this _id or the query fails.
        T t = null;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("* ");
        sb.append("FROM ");
        sb.append(getTableName());
        sb.append(" WHERE ");
        sb.append(ID);
        sb.append("=");
        // The id is inlined as a decimal literal, e.g. 42 gives "... WHERE _id=42", so the query
        // takes no bind arguments.
        sb.append(_id);

        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(sb.toString(), null);
            // Only the first row is read; _id is the primary key, so at most one row matches.
            if (c.moveToFirst()) {
                SimpleCursor sc = new SimpleCursor(c);
                t = toEntityInternal(sc);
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

    /**
     * 条件を指定してデータ取得
     */
    protected List<T> select(String strQuery, String[] args) {
        // strQuery is the body of a WHERE clause whose ? placeholders args fills in order; an
        // empty strQuery drops the WHERE and returns every row.
        List<T> list = new ArrayList<T>();
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        sb.append("* ");
        sb.append("FROM ");
        sb.append(getTableName());

        if (!TextUtils.isEmpty(strQuery)) {
            sb.append(" WHERE ");
            sb.append(strQuery);
        }

        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(sb.toString(), args);
            boolean hasRow = c.moveToFirst();
            while (hasRow) {
                SimpleCursor sc = new SimpleCursor(c);

                T object = toEntityInternal(sc);

                list.add(object);

                hasRow = c.moveToNext();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * データ挿入
     *
     * @return 挿入した_id
     */
    public long insert(T t) {
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        // Stays -1 if the insert throws, which is how the caller sees a failure.
        long _id = -1;

        db.beginTransaction();
        try {
            // toMapInternal adds _id only when t._id >= 0, so a new entity gets an id chosen by
            // SQLite and an entity that already has an id is inserted under that id.
            final HashMap<String, Object> values = toMapInternal(t);

            _id = execInsertNoTransaction(db, getTableName(), null, values);
            // executeInsert returns -1 on failure, so t._id is only overwritten with a real row
            // id; e.g. a new entity stored as row 7 comes back with t._id == 7.
            if (_id >= 0) {
                t._id = _id;
            }

            // Without this call endTransaction rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return _id;
    }

    /**
     * データ挿入
     *
     * @return 挿入したデータ数
     */
    public int insert(List<T> list) {
        int insertedNum = 0;
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        long _id = -1;
        // Collects the entities whose _id this call turns from negative into a new row id, so the
        // catch can reset just those; entities that came with an id keep it.
        final List<T> stamped = new ArrayList<T>();

        db.beginTransaction();
        try {
            // All rows share one transaction: a thrown exception rolls back the whole batch and
            // returns -1, while an insert that merely returns -1 is skipped and not counted.
            for (T t : list) {
                final HashMap<String, Object> values = toMapInternal(t);

                _id = execInsertNoTransaction(db, getTableName(), null, values);
                if (_id >= 0) {
                    if (t._id < 0) {
                        stamped.add(t);
                    }
                    t._id = _id;

                    insertedNum++;
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The rollback drops every row of the batch, so the ids given to them are taken back.
            for (T t : stamped) {
                t._id = -1;
            }
            // finally still runs endTransaction before -1 is returned, and since
            // setTransactionSuccessful was never reached the whole batch is rolled back.
            return -1;
        } finally {
            db.endTransaction();
        }

        return insertedNum;
    }

    /**
     * 指定の_id行を更新
     */
    public boolean update(T t) {
        // Matches the row by t._id; if no row has that id, execUpdateNoTransaction reports false.
        final String where = "_id = ? ";
        final String[] args = {Long.toString(t._id)};

        return update(t, where, args);
    }

    /**
     * データ更新
     *
     * @return 更新に成功したか
     */
    protected boolean update(T t, String where, String[] args) {
        boolean result = false;
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // Uses toMap, not toMapInternal, so _id appears only in the WHERE and never in the SET
            // list.
            HashMap<String, Object> values = toMap(t);
            result = execUpdateNoTransaction(db, getTableName(), values, where, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * 複数データ更新
     *
     * @return 更新したデータ数
     */
    public int update(List<T> list) {
        // Returns the number of entities whose row changed, or -1 after an exception rolls back
        // every update in the batch.
        int updatedNum = 0;

        StringBuilder sbWhere = new StringBuilder();
        sbWhere.append(ID);
        sbWhere.append("=?");

        final String where = sbWhere.toString();
        // A single one-element argument array is reused for every entity; args[0] is rewritten
        // before each statement is built and bound.
        final String[] args = new String[1];
        boolean result = false;
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            for (T t : list) {
                HashMap<String, Object> values = toMap(t);
                args[0] = Long.toString(t._id);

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

    /**
     * 指定の_id行を上書き(replace)
     */
    public boolean replace(T t) {
        boolean result = false;
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // _id is included when it is >= 0, so REPLACE INTO deletes any row with the same _id
            // and inserts the new values; with a negative _id it inserts a new row and the
            // entity's _id is left unchanged.
            HashMap<String, Object> values = toMapInternal(t);
            result = execReplaceNoTransaction(db, getTableName(), null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * 複数データ上書き(replace)
     */
    public int replace(List<T> list) {
        // Counts each entity whose REPLACE ran; an exception rolls back the whole batch and -1 is
        // returned instead.
        int insertedNum = 0;
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T t : list) {
                HashMap<String, Object> values = toMapInternal(t);
                boolean result = execReplaceNoTransaction(db, getTableName(), null, values);
                if (result) {
                    insertedNum++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return insertedNum;
    }

    /**
     * 指定の_id行を削除
     */
    public boolean delete(T t) {

        // Returns true even when no row had this id, because execDeleteNoTransaction does not
        // check how many rows were removed.
        final String where = "_id = ? ";
        final String[] args = {Long.toString(t._id)};

        return delete(where, args);
    }

    /**
     * 指定のid行を削除
     */
    public boolean delete(long id) {

        final String where = "_id = ? ";
        final String[] args = {Long.toString(id)};

        return delete(where, args);
    }

    public boolean deleteAll() {

        // An empty where makes execDeleteNoTransaction leave out the WHERE, so every row of the
        // table is deleted; the empty args array binds nothing.
        return delete("", new String[]{});
    }

    /**
     * Runs one DELETE in its own transaction; returns false only when it throws or getTableName
     * returns null.
     */
    protected boolean delete(String where, String[] args) {
        final SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        boolean result = false;

        db.beginTransaction();
        try {
            result = execDeleteNoTransaction(db, getTableName(), where, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /* support */

    protected T toEntityInternal(SimpleCursor c) {
        T object = toEntity(c);
        // _id is read after toEntity, so subclasses need not map it, and any _id they set is
        // overwritten.
        object._id = c.getLong(ID);

        return object;
    }

    protected HashMap<String, Object> toMapInternal(T object) {
        HashMap<String, Object> values = toMap(object);
        // Leaving _id out for a negative id lets the INTEGER PRIMARY KEY column take a new rowid;
        // e.g. _id -1 gives no _id key, while _id 5 gives _id=5.
        if (object._id >= 0) {
            values.put(ID, object._id);
        }

        return values;
    }

    protected long execInsertNoTransaction(SQLiteDatabase db, String table, String nullColumnHack, HashMap<String, Object> values) {
        // The caller owns the transaction; this runs one INSERT and returns the new row id, or -1
        // for a null table or map or when executeInsert reports failure. Exceptions from compiling
        // or executing propagate, so the caller's transaction is not marked successful.
        if (table == null) {
            return -1;
        }
        if (values == null) {
            return -1;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("INSERT");
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        Object[] bindArgs = null;
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            // Column names and bind values come from the same key-set pass, so placeholder i
            // always matches column i whatever order the HashMap yields; e.g. keys title, _id give
            // "INSERT INTO t(title,_id) VALUES (?,?)".
            for (String colName : values.keySet()) {
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                bindArgs[i++] = values.get(colName);
            }

            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? ",?" : "?");
            }
        } else {
            // An empty map inserts a single NULL into the column named by nullColumnHack.
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');

        SQLiteStatement statement = db.compileStatement(sb.toString());

        try {
            if (bindArgs != null) {
                for (int i = 0; i < size; i++) {
                    if (bindArgs[i] == null) {
                        statement.bindNull(i + 1);
                    } else {
                        // Each non-null value is bound as text via toString, e.g. Long 5 as "5";
                        // the column's declared type decides how SQLite stores it.
                        statement.bindString(i + 1, bindArgs[i].toString());
                    }
                }
            }

            return statement.executeInsert();

        } finally {
            // Closed in finally, so the statement is released even when binding or executing
            // throws.
            statement.close();
        }
    }

    protected boolean execUpdateNoTransaction(SQLiteDatabase db, String table, HashMap<String, Object> values, String whereClause, String[] whereArgs) {
        if (table == null) {
            return false;
        }
        if (values == null) {
            return false;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ");
        sb.append(table);
        sb.append(" SET ");
        Object[] bindArgs = null;
        // カラム数
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        // 引数数
        int bindArgsSize = (whereArgs == null) ? (size) : (size + whereArgs.length);
        // bindArgs holds the SET values first and then whereArgs, matching the order of the ?
        // marks in "SET a=?,b=? WHERE ..."; e.g. two columns and whereArgs {"7"} give bindArgsSize
        // 3 and bindArgs [a, b, "7"].
        if (size > 0) {
            bindArgs = new Object[bindArgsSize];
            int i = 0;
            for (String colName : values.keySet()) {
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                sb.append("=?");
                bindArgs[i++] = values.get(colName);
            }

            if (whereArgs != null) {
                for (i = size; i < bindArgsSize; i++) {
                    bindArgs[i] = whereArgs[i - size];
                }
            }

            // With an empty whereClause no WHERE is added, so the SET applies to every row of the
            // table.
            if (!TextUtils.isEmpty(whereClause)) {
                sb.append(" WHERE ");
                sb.append(whereClause);
            }
        }

        SQLiteStatement statement = db.compileStatement(sb.toString());

        try {
            if (bindArgs != null) {
                for (int i = 0; i < bindArgsSize; i++) {
                    if (bindArgs[i] == null) {
                        statement.bindNull(i + 1);
                    } else {
                        statement.bindString(i + 1, bindArgs[i].toString());
                    }
                }
            }

            statement.execute();

            // changes() counts the rows this UPDATE changed, so a where that matches no row gives
            // false.
            return DatabaseUtils.longForQuery(db, "SELECT changes()", null) > 0;

        } finally {
            statement.close();
        }
    }

    /**
     * Builds the statement the same way as the INSERT helper, but returns true whenever execution
     * finishes and gives back no row id; false only for a null table or map.
     */
    protected boolean execReplaceNoTransaction(SQLiteDatabase db, String table, String nullColumnHack, HashMap<String, Object> values) {
        if (table == null) {
            return false;
        }
        if (values == null) {
            return false;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("REPLACE");
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');
        Object[] bindArgs = null;
        int size = (values != null && values.size() > 0) ? values.size() : 0;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            for (String colName : values.keySet()) {
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                bindArgs[i++] = values.get(colName);
            }

            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                sb.append((i > 0) ? ",?" : "?");
            }

        } else {
            sb.append(nullColumnHack + ") VALUES (NULL");
        }
        sb.append(')');

        SQLiteStatement statement = db.compileStatement(sb.toString());

        try {
            if (bindArgs != null) {
                for (int i = 0; i < size; i++) {
                    if (bindArgs[i] == null) {
                        statement.bindNull(i + 1);
                    } else {
                        statement.bindString(i + 1, bindArgs[i].toString());
                    }
                }
            }

            statement.execute();

            return true;

        } finally {
            statement.close();
        }
    }

    protected boolean execDeleteNoTransaction(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        if (table == null) {
            return false;
        }

        StringBuilder sb = new StringBuilder();

        // query
        sb.append("DELETE FROM ");
        sb.append(table);
        if (!TextUtils.isEmpty(whereClause)) {
            sb.append(" WHERE ");
            sb.append(whereClause);
        }

        SQLiteStatement statement = db.compileStatement(sb.toString());

        try {
            // whereArgs are bound in order to the ? marks of whereClause, with nulls bound as SQL
            // NULL.
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; i++) {
                    if (whereArgs[i] == null) {
                        statement.bindNull(i + 1);
                    } else {
                        statement.bindString(i + 1, whereArgs[i].toString());
                    }
                }
            }

            statement.execute();

            // True means the statement ran, not that any row was deleted.
            return true;

        } finally {
            statement.close();
        }
    }

    /* factory */

    protected static String createTable(String tableName, String src) {

        // src holds the remaining column definitions with no leading comma, since it follows the
        // _id column; e.g. ("memo", "title TEXT") gives "CREATE TABLE IF NOT EXISTS memo(_id
        // INTEGER PRIMARY KEY NOT NULL,title TEXT)". IF NOT EXISTS makes it a no-op on an existing
        // table.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append("(");
        sb.append(ID);
        sb.append(" INTEGER PRIMARY KEY NOT NULL,");
        sb.append(src);
        sb.append(")");

        return sb.toString();
    }
}
