/*
 * Part of the stand-in server (see StubServer): the platform's blog API under
 * http://platform.melvoza.jp/api/blog/. Every call needs a live access token (else 401). Each user
 * has a blog titled after the nickname, with a default theme ("未分類") made on first use; it
 * stores the entries and themes that the user posts, edits and deletes, and lists them back.
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class BlogApi {

    private static final String BASE = "/api/blog/";
    /** Entries per page of getEntryList. */
    public static final int PAGE_SIZE = 10;

    /** A stored entry. */
    public static final class Entry {
        public final String id;
        public final String userId;
        public volatile Map<String, String> fields;

        Entry(String id, String userId, Map<String, String> fields) {
            this.id = id;
            this.userId = userId;
            this.fields = fields;
        }
    }

    private final StubServer stub;
    private final AtomicLong sequence = new AtomicLong();

    /** Entries by id, oldest first. */
    public final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());
    /** Themes (themeId, themeName) by user id, the default theme first. */
    public final Map<String, List<Map<String, String>>> themes = Collections.synchronizedMap(
            new LinkedHashMap<String, List<Map<String, String>>>());

    BlogApi(StubServer stub) {
        this.stub = stub;
        String host = PlatformApi.HOST;
        stub.route(host, BASE + "postEntry/json", call -> saveEntry(call, false));
        stub.route(host, BASE + "editEntry/json", call -> saveEntry(call, true));
        stub.route(host, BASE + "deleteEntry/json", this::deleteEntry);
        stub.route(host, BASE + "user/getEntryList/json", this::getEntryList);
        stub.route(host, BASE + "user/getEntry/json", this::getEntry);
        stub.route(host, BASE + "postTheme/json", this::postTheme);
        stub.route(host, BASE + "user/getThemeId/json", call -> {
            String userId = stub.platform.authorized(call);
            if (userId != null) {
                call.json(Map.of("themeId", themesOf(userId).get(0).get("themeId")));
            }
        });
        stub.route(host, BASE + "user/getThemeList/json", call -> {
            String userId = stub.platform.authorized(call);
            if (userId != null) {
                call.json(Map.of("themeList", themesOf(userId)));
            }
        });
        stub.route(host, BASE + "user/getBlogInfo/json", this::getBlogInfo);
    }

    /** The user's themes, made with the default theme on first use. */
    private List<Map<String, String>> themesOf(String userId) {
        return themes.computeIfAbsent(userId, id -> Collections.synchronizedList(
                new ArrayList<Map<String, String>>(List.of(theme("未分類")))));
    }

    private Map<String, String> theme(String name) {
        Map<String, String> theme = new LinkedHashMap<String, String>();
        theme.put("themeId", "theme" + sequence.incrementAndGet());
        theme.put("themeName", name);
        return theme;
    }

    /** The user's entry of the request's entryId, or null after answering 404. */
    private Entry ownEntry(Call call, String userId) throws Exception {
        Entry entry = entries.get(String.valueOf(call.param("entryId")));
        if (entry == null || !entry.userId.equals(userId)) {
            call.json(404, Map.of("error", "no such entry"));
            return null;
        }
        return entry;
    }

    private void saveEntry(Call call, boolean edit) throws Exception {
        String userId = stub.platform.authorized(call);
        Entry entry = userId == null ? null : edit ? ownEntry(call, userId) : new Entry("entry" + sequence.incrementAndGet(), userId, null);
        if (entry == null) {
            return;
        }
        Map<String, String> p = call.params();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String name : new String[] {"title", "entryText", "themeId", "publishFlg", "denyComment", "publishDate"}) {
            fields.put(name, p.get(name));
        }
        if (fields.get("themeId") == null) {
            fields.put("themeId", themesOf(userId).get(0).get("themeId"));
        }
        boolean themeKnown = themesOf(userId).stream().anyMatch(t -> t.get("themeId").equals(fields.get("themeId")));
        if (isEmpty(fields.get("title")) || isEmpty(fields.get("entryText")) || !themeKnown || !isDate(fields.get("publishDate"))) {
            call.json(400, Map.of("error", "bad parameters"));
            return;
        }
        entry.fields = fields;
        entries.put(entry.id, entry);
        call.json(Map.of("entryId", entry.id));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean isDate(String value) {
        if (value == null) {
            return true;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            return format.format(format.parse(value)).equals(value);
        } catch (ParseException e) {
            return false;
        }
    }

    private static Map<String, String> json(Entry entry) {
        Map<String, String> json = new LinkedHashMap<String, String>();
        json.put("entryId", entry.id);
        json.putAll(entry.fields);
        return json;
    }

    private void deleteEntry(Call call) throws Exception {
        String userId = stub.platform.authorized(call);
        Entry entry = userId == null ? null : ownEntry(call, userId);
        if (entry != null) {
            entries.remove(entry.id);
            call.json(Map.of());
        }
    }

    private void getEntry(Call call) throws Exception {
        String userId = stub.platform.authorized(call);
        Entry entry = userId == null ? null : ownEntry(call, userId);
        if (entry != null) {
            call.json(Map.of("entry", json(entry)));
        }
    }

    /** A page of the user's entries, newest first, from the offset (0 if none). */
    private void getEntryList(Call call) throws Exception {
        String userId = stub.platform.authorized(call);
        if (userId == null) {
            return;
        }
        List<Map<String, String>> own = new ArrayList<Map<String, String>>();
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                if (entry.userId.equals(userId)) {
                    own.add(0, json(entry));
                }
            }
        }
        int offset;
        try {
            offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        } catch (NumberFormatException e) {
            offset = -1;
        }
        if (offset < 0) {
            call.json(400, Map.of("error", "bad offset"));
            return;
        }
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("blogTitle", blogTitle(userId));
        page.put("prevOffset", offset > 0 ? String.valueOf(Math.max(0, offset - PAGE_SIZE)) : null);
        page.put("nextOffset", offset + PAGE_SIZE < own.size() ? String.valueOf(offset + PAGE_SIZE) : null);
        page.put("entryList", own.subList(Math.min(offset, own.size()), Math.min(offset + PAGE_SIZE, own.size())));
        call.json(page);
    }

    private void postTheme(Call call) throws Exception {
        String userId = stub.platform.authorized(call);
        if (userId == null) {
            return;
        }
        String name = call.param("themeName");
        List<Map<String, String>> own = themesOf(userId);
        if (isEmpty(name) || own.stream().anyMatch(t -> t.get("themeName").equals(name))) {
            call.json(400, Map.of("error", "bad themeName"));
            return;
        }
        Map<String, String> theme = theme(name);
        own.add(theme);
        call.json(theme);
    }

    private void getBlogInfo(Call call) throws Exception {
        String userId = stub.platform.authorized(call);
        if (userId != null) {
            call.json(Map.of("blogInfo", Map.of("blogTitle", blogTitle(userId))));
        }
    }

    private String blogTitle(String userId) {
        return stub.users.get(userId).get("nickName") + "のブログ";
    }
}
