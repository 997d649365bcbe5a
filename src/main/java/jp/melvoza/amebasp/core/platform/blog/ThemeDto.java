/*
 * Mutable holder for one blog theme, pairing a theme ID (the same kind of ID as EntryDto's
 * themeId) with its display name. Both are Strings set without checks.
 */
package jp.melvoza.amebasp.core.platform.blog;

/**
 * A blog theme.
 */
public class ThemeDto {

    /** テーマID */
    private String themeId;

    /** テーマ名 */
    private String themeName;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }
}
