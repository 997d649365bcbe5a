/*
 * Entity base that carries the insert and update timestamps written by BaseDateDao as strings,
 * passes them through a Parcel after the base fields, and parses them back into Date objects on
 * request.
 */
package jp.melvoza.framework.db;

import android.os.Parcel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseDateEntity extends AbstractEntity {
    public static final boolean DEBUG = true;

    public static final String DB_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Package-private so BaseDateDao can fill them from the cursor; they stay null on an entity
     * that was only inserted, since the DAO writes the dates to the row but not back to the
     * object.
     */
    String insert_date;
    String update_date;

    public BaseDateEntity() {
    }

    public BaseDateEntity(Parcel in) {
        super(in);

        // Read order must match writeToParcel: base fields first, then insert_date, then
        // update_date.
        insert_date = in.readString();
        update_date = in.readString();
    }

    @Override
    protected void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(insert_date);
        out.writeString(update_date);
    }

    public String insertDate() {
        return insert_date;
    }

    /**
     * Returns null if insert_date is unset or does not parse. Parsed in the default time zone,
     * matching how BaseDateDao formats it.
     */
    public Date parseInsertDate() {
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.getDefault());

        Date date = null;
        try {
            if (insert_date != null) {
                date = format.parse(insert_date);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public String updateDate() {
        return update_date;
    }

    public Date parseUpdateDate() {
        // A new format per call avoids sharing one SimpleDateFormat across threads; returns null
        // when update_date is unset or does not parse.
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.getDefault());

        Date date = null;
        try {
            if (update_date != null) {
                date = format.parse(update_date);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
