package jp.melvoza.framework.db;

import android.os.Parcel;

/**
 * Base row object of AbstractDao: holds the row id. A negative id means the row is not stored yet.
 */
public abstract class AbstractEntity {

    long _id = -1;

    public AbstractEntity() {
    }

    /**
     * Reads the id first. A subclass reads its own fields after super(in), in the order
     * writeToParcel writes them.
     */
    public AbstractEntity(Parcel in) {
        _id = in.readLong();
    }

    protected void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }
}
