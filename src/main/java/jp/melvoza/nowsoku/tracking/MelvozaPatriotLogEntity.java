/*
 * A plain holder for one tracking log row: action, sub-action and parameter strings, with the
 * stored date handled by the base entity.
 */
package jp.melvoza.nowsoku.tracking;

import jp.melvoza.framework.db.BaseDateEntity;

class MelvozaPatriotLogEntity extends BaseDateEntity {
    private String mAction;
    private String mSubAction;
    private String mActionParam;

    /**
     * Used by the DAO when reading rows; the fields are then filled through the setters.
     */
    MelvozaPatriotLogEntity() {
    }

    MelvozaPatriotLogEntity(String action, String subAction, String actionParam) {
        mAction = action;
        mSubAction = subAction;
        mActionParam = actionParam;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getSubAction() {
        return mSubAction;
    }

    public void setSubAction(String subAction) {
        mSubAction = subAction;
    }

    public String getActionParam() {
        return mActionParam;
    }

    public void setActionParam(String actionParam) {
        mActionParam = actionParam;
    }

}
