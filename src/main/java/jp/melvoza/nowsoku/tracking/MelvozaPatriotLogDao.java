/*
 * Stores tracking log rows (action, sub-action and parameter) in a SQLite table, building on a
 * base DAO that works with dates. Entities become column maps when written and are rebuilt from
 * cursors when read. Rows are selected or deleted by comparing their insert_date against a cutoff
 * that lies a given number of minutes before now.
 */
package jp.melvoza.nowsoku.tracking;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.melvoza.framework.db.BaseDateDao;
import jp.melvoza.framework.db.SimpleCursor;

class MelvozaPatriotLogDao extends BaseDateDao<MelvozaPatriotLogEntity> {
    private static final String TABLE_NAME = "patriot_log";
    public static final String CREATE_TABLE = createTable(TABLE_NAME, ""
            + "action TEXT,"
            + "sub_action TEXT,"
            + "action_param TEXT");
    private static final String ACTION = "action";
    private static final String SUB_ACTION = "sub_action";
    private static final String ACTION_PARAM = "action_param";


    public MelvozaPatriotLogDao(Context context) {
        super(MelvozaPatriotLogDbHelper.getInstance(context));
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected HashMap<String, Object> toMap(MelvozaPatriotLogEntity object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(ACTION, object.getAction());
        map.put(SUB_ACTION, object.getSubAction());
        map.put(ACTION_PARAM, object.getActionParam());
        return map;
    }

    @Override
    protected MelvozaPatriotLogEntity toEntity(SimpleCursor c) {
        MelvozaPatriotLogEntity object = new MelvozaPatriotLogEntity();
        object.setAction(c.getString(ACTION));
        object.setSubAction(c.getString(SUB_ACTION));
        object.setActionParam(c.getString(ACTION_PARAM));
        return object;
    }

    /**
     * Returns at most retryLimit rows inserted at or after the cutoff. The LIMIT is bound as a
     * string argument inside the where clause.
     */
    public List<MelvozaPatriotLogEntity> selectUnExpired(long expiredTime, int retryLimit) {
        // expiredTime is in minutes and is converted to milliseconds, so expiredTime 60 puts the
        // cutoff 3,600,000 ms before now.
        long expiredLogTime = (new Date().getTime()) - (expiredTime * 60 * 1000);
        String expiredDate = formatDate(new Date(expiredLogTime));
        return select("insert_date >= ? LIMIT ?", new String[] {
                expiredDate, "" + retryLimit });
    }

    /**
     * Uses the same cutoff arithmetic as selectUnExpired but the opposite comparison, so each row
     * is either still eligible for resending or removed here.
     */
    public void deleteExpired(long expiredTime) {
        long expiredLogTime = (new Date().getTime()) - (expiredTime * 60 * 1000);
        String expiredDate = formatDate(new Date(expiredLogTime));
        delete("insert_date < ? ", new String[] { expiredDate });
    }
}
