/*
 * Plain holder for a user's follow and follower counts, both zero until set.
 */
package jp.melvoza.nowsoku.dto;

/**
 * フォロー数.
 */
public class FollowCount {
    private int followCount;

    private int followerCount;

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }
}
