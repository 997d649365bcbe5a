/*
 * Client for the emoji server's API, built on the shared OAuth manager inherited from
 * AbstractMelvozaPlatformClient. Its one request first resets the manager's client info, then
 * sends a GET for a page of favorites with a converter attached. The converter strips the JSONP
 * wrapper from the response, decodes the JSON with JSONIC and maps each element of "data" onto an
 * EmojiDto through ClassUtil.
 */
package jp.melvoza.amebasp.core.emoji;

import java.util.ArrayList;
import java.util.Collections;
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
import jp.melvoza.amebasp.common.util.StringUtil;

import net.arnx.jsonic.JSON;

public class MelvozaEmojiClient extends AbstractMelvozaPlatformClient {

    /**
     * Every endpoint of this client is a path under this base, for example "favorite2/list/jsonp".
     */
    private static final String BASE_URL = MelvozaPlatformConst.EMOJI_SERVER_URL
            + "api/";

    public MelvozaEmojiClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * Requests one page of the logged-in user's favorite emoji. Page and size are sent as given,
     * and the user's Melvoza ID comes from the manager.
     */
    public void favoriteList(String page, String size,
            final MelvozaOAuthRequestListener<List<EmojiDto>> listener) {
        // The manager's client info is overwritten on every call, so this request uses the Melvoza
        // ID, secret and scope whatever was set before.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        // The endpoint answers in JSONP, which is why the converter below unwraps the text before
        // decoding it.
        String url = MelvozaEmojiClient.BASE_URL + "favorite2/list/jsonp";
        Map<String, String> parameterMap = new HashMap<String, String>();
        // The user is named by parameter, so the manager must already know who is logged in when
        // this runs.
        parameterMap.put("melvozaId", oauthManager.getLoginUserMelvozaId());
        parameterMap.put("page", page);
        parameterMap.put("size", size);
        // The listener and the converter go to the manager together; the converter turns the raw
        // response text into the listener's List type.
        oauthManager.sendGetRequest(url, parameterMap,
                listener,
                new MelvozaOAuthReponseConverter<List<EmojiDto>>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public List<EmojiDto> convert(String responseStr)
                            throws Exception {
                        List<EmojiDto> resultList = null;
                        // A null response gives an empty list rather than an error.
                        if (responseStr != null) {
                            // responseStrを整形
                            responseStr = StringUtil.replace(responseStr,
                                    "callback(", "");
                            // Drops the final character, taken to be the closing parenthesis; an
                            // empty string here makes substring throw, and convert may throw it
                            // on.
                            responseStr = responseStr.substring(0,
                                    responseStr.length() - 1);

                            // 絵文字リストを作成
                            Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                    .decode(responseStr);
                            // The list is created before "data" is read, so a response without
                            // that key still yields an empty, modifiable list.
                            resultList = new ArrayList<EmojiDto>();
                            List<Map<String, Object>> mapList = (List<Map<String, Object>>) jsonMap
                                    .get("data");
                            if (mapList != null) {
                                for (Map<String, Object> e : mapList) {
                                    // Each JSON object becomes one EmojiDto, keeping the server's
                                    // order.
                                    resultList.add(ClassUtil
                                            .adjustObjectType(e, EmojiDto.class));
                                }
                            }
                        }
                        else {
                            // The empty list returned for a null response is immutable, unlike the
                            // list built in the other branch.
                            resultList = Collections.emptyList();
                        }
                        return resultList;
                    }
                });
    }
}
