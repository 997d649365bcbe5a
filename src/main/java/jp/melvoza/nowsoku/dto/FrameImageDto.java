/*
 * Frame image row: seq gives the display order that FrameImageDao sorts by, url locates the image,
 * and mark tags it.
 */
package jp.melvoza.nowsoku.dto;

import jp.melvoza.framework.db.BaseDateEntity;

/**
 * 枠画像. mark は 0: なし, 1: NEW, 2: SEASON.
 */
public class FrameImageDto extends BaseDateEntity {
    private int seq;

    private String url;

    /**
     * Expected to be 0, 1 or 2 as listed above; the setter accepts any int.
     */
    private int mark;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }
}
