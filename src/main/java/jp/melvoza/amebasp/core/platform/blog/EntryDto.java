/*
 * Mutable holder for one blog entry: its ID, title, body text and theme ID, each a String stored
 * without checks. GetEntryResult extends it, and GetEntryListResult holds a list of it.
 */
package jp.melvoza.amebasp.core.platform.blog;

/**
 * A blog entry.
 */
public class EntryDto {

    /** 記事ID */
    private String entryId;

    /** タイトル */
    private String title;

    /** 本文 */
    private String entryText;

    /** テーマID */
    private String themeId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEntryText() {
        return entryText;
    }

    public void setEntryText(String entryText) {
        this.entryText = entryText;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }
}
