/*
 * Parcelable record with a type code, title, picture flag, URL, two comment counts, a last-update
 * string and a list of NetaParams, written to a Parcel after the fields of BaseDateEntity. The
 * private Parcel constructor reads fields in exactly the order writeToParcel writes them, so both
 * must change together. The params* helpers treat the list as holding a single NetaParams: the
 * getters return null unless the size is exactly 1, and the setters either edit that one element
 * or replace the whole list with a fresh one-element list.
 */
package jp.melvoza.nowsoku.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.framework.db.BaseDateEntity;

public class NetaDto extends BaseDateEntity implements Parcelable {
    /**
     * Values intended for mType; nothing in this class restricts mType to them.
     */
    public static final int TYPE_NOTICE = 1;
    public static final int TYPE_TOPIC  = 2; // 情報
    public static final int TYPE_POPULAR = 3; // 人気
    public static final int TYPE_BATTLE = 4;
    public static final int TYPE_NEWS = 5;
    public static final int TYPE_YUKAN = 6;
    public static final int TYPE_SEARCH = 1000;
    public static final int TYPE_SUMMER_CAMPAIGN = -10000;
    /**
     * 日付フォーマット。
     */
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private int mType;
    private String mTitle;
    private boolean mPictureFlag;
    private String mUrl;
    private int mCommentCount;
    private int mTotalCommentCount;
    private String mLastUpdateDatetime;
    private List<NetaParams> mParams;

    public NetaDto() {

    }

    /**
     * super(in) runs first because writeToParcel writes the BaseDateEntity fields before this
     * class's fields.
     */
    private NetaDto(Parcel in) {
        super(in);
        mType = in.readInt();
        mTitle = in.readString();
        // The boolean is sent as a one-element array, and the read array must have that same
        // length for Parcel.readBooleanArray to accept it.
        boolean[] b = new boolean[1];
        in.readBooleanArray(b);
        mPictureFlag = b[0];
        mUrl = in.readString();
        mCommentCount = in.readInt();
        mTotalCommentCount = in.readInt();
        mLastUpdateDatetime = in.readString();
        // A new list is filled here, so mParams is never null after unparceling, while the
        // no-argument constructor leaves it null.
        mParams = new ArrayList<NetaParams>();
        in.readTypedList(mParams, NetaParams.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType);
        dest.writeString(mTitle);
        boolean[] b = {mPictureFlag};
        dest.writeBooleanArray(b);
        dest.writeString(mUrl);
        dest.writeInt(mCommentCount);
        dest.writeInt(mTotalCommentCount);
        dest.writeString(mLastUpdateDatetime);
        dest.writeTypedList(mParams);
    }

    public static final Parcelable.Creator<NetaDto> CREATOR = new Parcelable.Creator<NetaDto>() {

        @Override
        public NetaDto createFromParcel(Parcel in) {
            return new NetaDto(in);
        }

        @Override
        public NetaDto[] newArray(int size) {
            return new NetaDto[size];
        }
    };


    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public boolean isPictureFlag() {
        return mPictureFlag;
    }

    public void setPictureFlag(boolean pictureFlag) {
        this.mPictureFlag = pictureFlag;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        this.mCommentCount = commentCount;
    }

    public int getTotalCommentCount() {
        return mTotalCommentCount;
    }

    public void setTotalCommentCount(int totalCommentCount) {
        this.mTotalCommentCount = totalCommentCount;
    }

    public String getLastUpdateDatetime() {
        return mLastUpdateDatetime;
    }

    public void setLastUpdateDatetime(String lastUpdateDatetime) {
        this.mLastUpdateDatetime = lastUpdateDatetime;
    }

    public List<NetaParams> getParams() {
        return mParams;
    }

    public void setParams(List<NetaParams> params) {
        this.mParams = params;
    }

    /**
     * Returns null for a null, empty or multi-entry list; for example, with two entries it returns
     * null even if the first holds a query word.
     */
    public String paramsQueryWord() {
        return mParams != null && mParams.size() == 1 ? mParams.get(0).getQueryWord() : null;
    }

    /**
     * With exactly one entry only queryWord changes on it, and set(0, param) puts back the same
     * object. Otherwise the list is replaced: with two entries, the result is one new NetaParams
     * holding only queryWord, with newsUrl and both battle words null. Calling paramsNewsUrl next
     * edits that same entry, so both values are kept.
     */
    public void paramsQueryWord(String queryWord) {
        if (mParams != null && mParams.size() == 1) {
            NetaParams param = mParams.get(0);
            param.setQueryWord(queryWord);
            mParams.set(0, param);
        } else {
            mParams = new ArrayList<NetaParams>();
            NetaParams param = new NetaParams();
            param.setQueryWord(queryWord);
            mParams.add(param);
        }
    }

    public String paramsNewsUrl() {
        return mParams != null && mParams.size() == 1 ? mParams.get(0).getNewsUrl() : null;
    }

    /**
     * Same single-entry rule as paramsQueryWord(String), applied to newsUrl.
     */
    public void paramsNewsUrl(String newsUrl) {
        if (mParams != null && mParams.size() == 1) {
            NetaParams param = mParams.get(0);
            param.setNewsUrl(newsUrl);
            mParams.set(0, param);
        } else {
            mParams = new ArrayList<NetaParams>();
            NetaParams param = new NetaParams();
            param.setNewsUrl(newsUrl);
            mParams.add(param);
        }
    }

    public String paramsBattleWord1() {
        return mParams != null && mParams.size() == 1 ? mParams.get(0).getBattleWord1() : null;
    }

    /**
     * Same single-entry rule, applied to battleWord1; a list of any other size is discarded.
     */
    public void paramsBattleWord1(String battleWord1) {
        if (mParams != null && mParams.size() == 1) {
            NetaParams param = mParams.get(0);
            param.setBattleWord1(battleWord1);
            mParams.set(0, param);
        } else {
            mParams = new ArrayList<NetaParams>();
            NetaParams param = new NetaParams();
            param.setBattleWord1(battleWord1);
            mParams.add(param);
        }
    }

    public String paramsBattleWord2() {
        return mParams != null && mParams.size() == 1 ? mParams.get(0).getBattleWord2() : null;
    }

    /**
     * Same single-entry rule, applied to battleWord2.
     */
    public void paramsBattleWord2(String battleWord2) {
        if (mParams != null && mParams.size() == 1) {
            NetaParams param = mParams.get(0);
            param.setBattleWord2(battleWord2);
            mParams.set(0, param);
        } else {
            mParams = new ArrayList<NetaParams>();
            NetaParams param = new NetaParams();
            param.setBattleWord2(battleWord2);
            mParams.add(param);
        }
    }
}
