package jp.melvoza.framework.db;

import android.database.Cursor;

/**
 * Reads the columns of the cursor's current row by name; moving the cursor is left to the DAO.
 */
public class SimpleCursor {

    /**
     * The cursor is neither moved nor closed here. Its owner does both.
     */
    private final Cursor mCursor;

    public SimpleCursor(Cursor c) {
        mCursor = c;
    }

    public String getString(String column) {
        // An unknown column name throws IllegalArgumentException instead of returning a default.
        return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
    }

    public long getLong(String column) {
        return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
    }
}
