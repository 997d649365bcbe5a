/*
 * Client for the platform server's blog API: entries, themes and blog info. Each public method
 * follows the same order: it resets the shared OAuth manager's client info to the Melvoza ID,
 * secret and scope, builds an endpoint URL under BASE_URL and a map of string parameters, and then
 * hands URL, map, the caller's listener and a converter to the manager's GET or POST sender. Each
 * converter decodes the response with JSONIC into a map and turns the whole map, or one entry of
 * it, into the listener's result type through ClassUtil. deleteEntry is the one call that passes
 * no converter.
 */
package jp.melvoza.amebasp.core.platform.blog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.AbstractMelvozaPlatformClient;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;
import jp.melvoza.amebasp.common.util.ClassUtil;

import net.arnx.jsonic.JSON;

public class MelvozaPlatformBlogClient extends AbstractMelvozaPlatformClient {

    /**
     * Every endpoint is a path under this base; the "user/" paths are the GET reads, the others
     * are POST writes.
     */
    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL
            + "api/blog/";

    public MelvozaPlatformBlogClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * Posts a new entry. All string arguments go into the map as given, nulls included, and
     * publishDate is sent only when it is not null.
     */
    public void postEntry(String entryText, String publishFlg, String themeId,
            String title, String denyComment, Date publishDate,
            final MelvozaOAuthRequestListener<PostEntryResult> listener) {
        // The manager is shared with the other platform clients, so its client info is set again
        // before every request rather than trusted from an earlier call.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "postEntry/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("entryText", entryText);
        parameterMap.put("publishFlg", publishFlg);
        parameterMap.put("themeId", themeId);
        parameterMap.put("title", title);
        parameterMap.put("denyComment", denyComment);
        // Without a date no publishDate key is sent at all. The pattern uses a 24-hour clock, so 2
        // pm prints as 14, and the JVM's default time zone decides which local time is written.
        if (publishDate != null) {
            // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
            // being shared.
            DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String publishDateStr = dfm.format(publishDate);
            parameterMap.put("publishDate", publishDateStr);
        }
        // The converter maps the whole top-level JSON object onto PostEntryResult.
        oauthManager.sendPostRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<PostEntryResult>() {
                    @Override
                    public PostEntryResult convert(String responseStr)
                            throws Exception {
                        // The cast takes for granted that the response is a JSON object; any other
                        // shape raises ClassCastException, which convert may throw on.
                        @SuppressWarnings("unchecked")
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.adjustObjectType(jsonMap,
                                PostEntryResult.class);
                    }
                });
    }

    /**
     * Same request as postEntry plus entryId, but entryId sits between title and denyComment in
     * the argument list, so callers must mind the order of these same-typed strings.
     */
    public void editEntry(String entryText, String publishFlg, String themeId,
            String title, String entryId, String denyComment, Date publishDate,
            final MelvozaOAuthRequestListener<EditEntryResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "editEntry/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("entryText", entryText);
        parameterMap.put("publishFlg", publishFlg);
        parameterMap.put("themeId", themeId);
        parameterMap.put("title", title);
        parameterMap.put("entryId", entryId);
        if (publishDate != null) {
            DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String publishDateStr = dfm.format(publishDate);
            parameterMap.put("publishDate", publishDateStr);
        }
        // Its place after publishDate has no effect, since a HashMap keeps no order.
        parameterMap.put("denyComment", denyComment);
        oauthManager.sendPostRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<EditEntryResult>() {
                    @Override
                    public EditEntryResult convert(String responseStr)
                            throws Exception {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.adjustObjectType(jsonMap,
                                EditEntryResult.class);
                    }
                });
    }

    /**
     * The listener is typed Void and no converter is passed, so this class reads nothing from the
     * response; what the manager reports is left to it.
     */
    public void deleteEntry(String entryId,
            MelvozaOAuthRequestListener<Void> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "deleteEntry/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("entryId", entryId);
        oauthManager.sendPostRequest(url, parameterMap, listener, null);
    }

    /**
     * Reads one page of the user's entries, starting at the given offset string.
     */
    public void getEntryList(String offset,
            final MelvozaOAuthRequestListener<GetEntryListResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL
                + "user/getEntryList/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("offset", offset);
        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetEntryListResult>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public GetEntryListResult convert(String responseStr)
                            throws Exception {
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        // Unlike most converters here, the result is filled field by field from
                        // named keys rather than mapped in one call.
                        GetEntryListResult result = new GetEntryListResult();
                        result.setBlogTitle(ClassUtil.adjustObjectType(
                                jsonMap.get("blogTitle"), String.class));
                        // Both offsets stay strings, the same type this method accepts as offset.
                        result.setPrevOffset(ClassUtil.adjustObjectType(
                                jsonMap.get("prevOffset"), String.class));
                        result.setNextOffset(ClassUtil.adjustObjectType(
                                jsonMap.get("nextOffset"), String.class));
                        // Each map under "entryList" becomes an EntryDto through ClassUtil.
                        result.setEntryList(ClassUtil
                                .convertMapListToFlatList(
                                        (List<Map<String, Object>>) jsonMap
                                                .get("entryList"),
                                        EntryDto.class));
                        return result;
                    }
                });

    }

    /**
     * Reads a single entry by its entryId.
     */
    public void getEntry(String entryId,
            final MelvozaOAuthRequestListener<GetEntryResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "user/getEntry/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("entryId", entryId);
        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetEntryResult>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public GetEntryResult convert(String responseStr)
                            throws Exception {
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);

                        // Only the nested "entry" object is mapped, not the top level: for
                        // {"entry":{...}} the inner object fills GetEntryResult.
                        return ClassUtil.adjustObjectType(jsonMap.get("entry"),
                                GetEntryResult.class);
                    }
                });
    }

    /**
     * Creates a theme with the given name and returns it as a ThemeDto built from the whole
     * response object.
     */
    public void postTheme(String themeName,
            final MelvozaOAuthRequestListener<ThemeDto> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "postTheme/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("themeName", themeName);
        oauthManager.sendPostRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<ThemeDto>() {
                    @Override
                    public ThemeDto convert(String responseStr) throws Exception {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.adjustObjectType(jsonMap,
                                ThemeDto.class);
                    }
                });
    }

    /**
     * Takes no arguments and returns only the "themeId" value of the response as a String.
     */
    public void getThemeId(
            final MelvozaOAuthRequestListener<String> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "user/getThemeId/json";
        // An empty map is still passed, so the manager always receives a parameter map, even one
        // with no entries.
        Map<String, String> parameterMap = new HashMap<String, String>();
        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<String>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public String convert(String responseStr)
                            throws Exception {
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.adjustObjectType(
                                jsonMap.get("themeId"), String.class);
                    }
                });
    }

    /**
     * Reads the user's themes, taken from the "themeList" array of the response, one ThemeDto per
     * element.
     */
    public void getThemeList(
            final MelvozaOAuthRequestListener<List<ThemeDto>> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL
                + "user/getThemeList/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<List<ThemeDto>>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public List<ThemeDto> convert(String responseStr)
                            throws Exception {
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.convertMapListToFlatList(
                                (List<Map<String, Object>>) jsonMap
                                        .get("themeList"),
                                ThemeDto.class);
                    }
                });
    }

    /**
     * Reads the user's blog info.
     */
    public void getBlogInfo(
            final MelvozaOAuthRequestListener<GetBlogInfoResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformBlogClient.BASE_URL + "user/getBlogInfo/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetBlogInfoResult>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public GetBlogInfoResult convert(String responseStr)
                            throws Exception {
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        // The whole top-level object is handed over, so the keys in the response
                        // decide whether the blogInfo field of GetBlogInfoResult is filled.
                        return ClassUtil.adjustObjectType(jsonMap,
                                GetBlogInfoResult.class);
                    }
                });
    }
}
