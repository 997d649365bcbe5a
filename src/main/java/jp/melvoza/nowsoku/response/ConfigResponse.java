/*
 * Holds the values returned by a configuration response: the last content update time, the device
 * type, the iine notice polling interval, the current version with a version list, and the frame
 * image update time with a frame image list. It has no logic. Each getter returns its field as
 * stored, so strings and lists read null and the interval reads 0 until their setters run.
 */
package jp.melvoza.nowsoku.response;

import java.util.List;

import jp.melvoza.nowsoku.dto.FrameImageDto;
import jp.melvoza.nowsoku.dto.VersionDto;

public class ConfigResponse {

    /** 最終ネタ更新日時 */
    private String mLastUpdateDatetime;

    /** 端末種別 */
    private String mDevice;

    /** いいね新着情報ポーリング間隔 */
    private int mIineNoticePollingTimeInterval;

    /** 現在のバージョン */
    private String mCurrentVersion;

    /** バージョンリスト */
    private List<VersionDto> mVersionList;

    /** フレーム画像更新日時 */
    private String mFrameImageUpdateDate;

    /** フレーム画像リスト */
    private List<FrameImageDto> mFrameImageList;

    public String getLastUpdateDatetime() {
        return mLastUpdateDatetime;
    }

    public void setLastUpdateDatetime(String lastUpdateDatetime) {
        mLastUpdateDatetime = lastUpdateDatetime;
    }

    public String getDevice() {
        return mDevice;
    }

    public void setDevice(String device) {
        mDevice = device;
    }

    /**
     * The interval is a plain int; this class fixes no unit for it.
     */
    public int getIineNoticePollingTimeInterval() {
        return mIineNoticePollingTimeInterval;
    }

    public void setIineNoticePollingTimeInterval(int iineNoticePollingTimeInterval) {
        mIineNoticePollingTimeInterval = iineNoticePollingTimeInterval;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        mCurrentVersion = currentVersion;
    }

    /**
     * Unlike HaBlacklist, a missing list is not replaced by an empty one here, so callers get
     * null.
     */
    public List<VersionDto> getVersionList() {
        return mVersionList;
    }

    public void setVersionList(List<VersionDto> versionList) {
        mVersionList = versionList;
    }

    public String getFrameImageUpdateDate() {
        return mFrameImageUpdateDate;
    }

    public void setFrameImageUpdateDate(String frameImageUpdateDate) {
        mFrameImageUpdateDate = frameImageUpdateDate;
    }

    public List<FrameImageDto> getFrameImageList() {
        return mFrameImageList;
    }

    public void setFrameImageList(final List<FrameImageDto> frameImageList) {
        mFrameImageList = frameImageList;
    }
}
