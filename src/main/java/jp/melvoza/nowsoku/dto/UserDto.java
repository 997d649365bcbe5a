/*
 * Plain mutable holder for a user's nickname, thumbnail URL, free text, and FollowCount and
 * NoticeCount objects, with no parceling and no validation.
 */
package jp.melvoza.nowsoku.dto;

/**
 * No constructor is declared, so the default one leaves all five fields null until their setters
 * are called.
 */
public class UserDto {
    private String nickName;

    private String thumbnailUrl;

    private String freeText;

    private FollowCount followCount;

    private NoticeCount noticeCount;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public FollowCount getFollowCount() {
        return followCount;
    }

    public void setFollowCount(FollowCount followCount) {
        this.followCount = followCount;
    }

    public NoticeCount getNoticeCount() {
        return noticeCount;
    }

    public void setNoticeCount(NoticeCount noticeCount) {
        this.noticeCount = noticeCount;
    }
}
