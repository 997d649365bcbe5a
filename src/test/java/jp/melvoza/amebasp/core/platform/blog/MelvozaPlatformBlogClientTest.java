/*
 * Runs the blog client against the stub server as taro. The first test posts a theme and an entry
 * with a publish time, then lists, edits, reads and deletes the entry, and finally gets a 404. The
 * second test finds the default and added themes and the blog info. It pages eleven entries as ten
 * newest first and then the rest, and gets a 400 for an entry without a title.
 */
package jp.melvoza.amebasp.core.platform.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.List;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;

import org.junit.Test;

public class MelvozaPlatformBlogClientTest extends AmebaspTestCase {

    @Test
    public void entryIsPostedListedEditedAndDeleted() throws Exception {
        logIn();
        MelvozaPlatformBlogClient blog = new MelvozaPlatformBlogClient(manager);
        Result<ThemeDto> theme = new Result<ThemeDto>();
        blog.postTheme("日記", theme);
        String themeId = theme.get().getThemeId();
        Calendar publish = Calendar.getInstance();
        // Calendar.getInstance leaves the current milliseconds in place. The stored field keeps
        // only whole seconds.
        publish.set(2026, Calendar.DECEMBER, 24, 9, 30, 0);
        Result<PostEntryResult> posted = new Result<PostEntryResult>();
        blog.postEntry("初雪でした", "1", themeId, "冬の日", "0", publish.getTime(), posted);
        String entryId = posted.get().getEntryId();
        // The stub stores the publish time as a year-month-day, hour-minute-second string.
        assertEquals("2026-12-24 09:30:00", server.blog.entries.get(entryId).fields.get("publishDate"));

        Result<GetEntryListResult> list = new Result<GetEntryListResult>();
        blog.getEntryList("0", list);
        assertEquals("Taroのブログ", list.get().getBlogTitle());
        EntryDto listed = list.value.getEntryList().get(0);
        assertEquals(entryId, listed.getEntryId());
        assertEquals("冬の日", listed.getTitle());
        assertEquals(themeId, listed.getThemeId());

        Result<EditEntryResult> edited = new Result<EditEntryResult>();
        // This edit passes no publish date.
        blog.editEntry("積もりました", "1", themeId, "冬の朝", entryId, "1", null, edited);
        assertEquals(entryId, edited.get().getEntryId());
        Result<GetEntryResult> entry = new Result<GetEntryResult>();
        blog.getEntry(entryId, entry);
        assertEquals("冬の朝", entry.get().getTitle());
        assertEquals("積もりました", entry.value.getEntryText());

        Result<Void> deleted = new Result<Void>();
        blog.deleteEntry(entryId, deleted);
        deleted.get();
        assertFalse(server.blog.entries.containsKey(entryId));
        Result<GetEntryResult> gone = new Result<GetEntryResult>();
        blog.getEntry(entryId, gone);
        // Reading a deleted entry fails with 404.
        assertEquals(404, ((BadResponseCodeException) gone.await().failure).getResponseCode());
    }

    @Test
    public void themesBlogInfoAndPagesComeBack() throws Exception {
        logIn();
        MelvozaPlatformBlogClient blog = new MelvozaPlatformBlogClient(manager);
        Result<String> defaultTheme = new Result<String>();
        blog.getThemeId(defaultTheme);
        Result<ThemeDto> added = new Result<ThemeDto>();
        blog.postTheme("旅行", added);
        added.get();
        Result<List<ThemeDto>> themes = new Result<List<ThemeDto>>();
        blog.getThemeList(themes);
        // The default theme comes first in the list, and an added theme comes last.
        assertEquals(defaultTheme.get(), themes.get().get(0).getThemeId());
        assertEquals("旅行", themes.value.get(themes.value.size() - 1).getThemeName());
        Result<GetBlogInfoResult> info = new Result<GetBlogInfoResult>();
        blog.getBlogInfo(info);
        assertEquals("Taroのブログ", info.get().getBlogInfo().getBlogTitle());

        for (int i = 0; i < 11; i++) {
            Result<PostEntryResult> posted = new Result<PostEntryResult>();
            blog.postEntry("本文" + i, "1", null, "記事" + i, "0", null, posted);
            // An entry posted with a null theme is stored under the default theme.
            assertEquals(defaultTheme.value, server.blog.entries.get(posted.get().getEntryId()).fields.get("themeId"));
        }
        Result<GetEntryListResult> first = new Result<GetEntryListResult>();
        // A null offset asks for the first page, which holds ten entries, newest first, with no
        // previous offset.
        blog.getEntryList(null, first);
        assertEquals(10, first.get().getEntryList().size());
        assertEquals("記事10", first.value.getEntryList().get(0).getTitle());
        assertNull(first.value.getPrevOffset());
        Result<GetEntryListResult> next = new Result<GetEntryListResult>();
        // The next offset is passed back as given. The second page points back to "0" and has no
        // next offset.
        blog.getEntryList(first.value.getNextOffset(), next);
        assertEquals("0", next.get().getPrevOffset());
        assertNull(next.value.getNextOffset());

        Result<PostEntryResult> noTitle = new Result<PostEntryResult>();
        blog.postEntry("本文", "1", null, null, "0", null, noTitle);
        // A null title is refused with 400.
        assertEquals(400, ((BadResponseCodeException) noTitle.await().failure).getResponseCode());
    }
}
