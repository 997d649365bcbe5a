package jp.melvoza.nowsoku.dto;

/**
 * バージョンごとのアップデート種別. version はバージョン名か "other", type は "forcible", "warn" など.
 */
public class VersionDto {
    private String version;

    /**
     * Kept as a raw string, so any type value passes through unchanged.
     */
    private String type;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
