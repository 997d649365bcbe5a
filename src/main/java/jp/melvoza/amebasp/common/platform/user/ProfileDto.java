/*
 * Plain bean filled from a decoded JSON profile map; it holds only the user ID.
 */
package jp.melvoza.amebasp.common.platform.user;

/**
 * ユーザのプロフィール
 */
public class ProfileDto {

    /** ユーザID(ユーザが存在しない場合はnull) */
    private String melvozaId;

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(String melvozaId) {
        this.melvozaId = melvozaId;
    }
}
