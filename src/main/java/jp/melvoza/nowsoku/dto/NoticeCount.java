/*
 * Holds the counts of new notices of three kinds, curious, follow and comment; each is an int that
 * stays zero until its setter is called.
 */
package jp.melvoza.nowsoku.dto;

/**
 * 新着お知らせ数.
 */
public class NoticeCount {
    private int curiousCount;

    private int followCount;

    private int commentCount;

    public int getCuriousCount() {
        return curiousCount;
    }

    public void setCuriousCount(int curiousCount) {
        this.curiousCount = curiousCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
