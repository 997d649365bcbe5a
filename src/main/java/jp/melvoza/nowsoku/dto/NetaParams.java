/*
 * Parcelable holder of four nullable strings, one parameter entry of NetaDto, which reads and
 * writes a single entry through its params* helpers. The private Parcel constructor reads
 * queryWord, newsUrl, battleWord1 and battleWord2 in the same order writeToParcel writes them, so
 * adding or reordering a field means changing both together.
 */
package jp.melvoza.nowsoku.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class NetaParams implements Parcelable {
    private String queryWord;

    private String newsUrl;

    private String battleWord1;

    private String battleWord2;

    public NetaParams() {

    }

    private NetaParams(Parcel in) {
        queryWord = in.readString();
        newsUrl = in.readString();
        battleWord1 = in.readString();
        battleWord2 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(queryWord);
        dest.writeString(newsUrl);
        dest.writeString(battleWord1);
        dest.writeString(battleWord2);
    }

    /**
     * NetaDto passes this creator to readTypedList to rebuild its list of entries.
     */
    public static final Creator<NetaParams> CREATOR = new Creator<NetaParams>() {
        @Override
        public NetaParams createFromParcel(Parcel source) {
            return new NetaParams(source);
        }

        @Override
        public NetaParams[] newArray(int size) {
            return new NetaParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getQueryWord() {
        return queryWord;
    }

    public void setQueryWord(String queryWord) {
        this.queryWord = queryWord;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getBattleWord1() {
        return battleWord1;
    }

    public void setBattleWord1(String battleWord1) {
        this.battleWord1 = battleWord1;
    }

    public String getBattleWord2() {
        return battleWord2;
    }

    public void setBattleWord2(String battleWord2) {
        this.battleWord2 = battleWord2;
    }
}
