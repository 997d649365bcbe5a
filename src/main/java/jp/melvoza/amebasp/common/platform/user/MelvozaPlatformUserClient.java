/*
 * Fetches user profiles with GET requests through the OAuth manager held by the base class. Each
 * method sets the client ID, secret and scope on the manager, builds a URL under BASE_URL, and
 * passes the caller's listener together with a converter. The converter decodes the JSON body with
 * JSONIC and maps the relevant part to ProfileDto values for that listener.
 */
package jp.melvoza.amebasp.common.platform.user;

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

/**
 * Client for the platform user API: the login user's profile and profiles by ID.
 */
public class MelvozaPlatformUserClient extends AbstractMelvozaPlatformClient {

    /**
     * Relies on PLATFORM_SERVER_URL ending in a slash, as its doc states; otherwise "api/user/"
     * would run into the host path.
     */
    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL
            + "api/user/";

    public MelvozaPlatformUserClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * Fetches the profile of the user whose token is in use.
     */
    public void getLoginUserProfile(
            final MelvozaOAuthRequestListener<ProfileDto> listener) {
        // Runs before every send in this class, so the shared manager holds these values whenever
        // one of these requests is built.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformUserClient.BASE_URL + "getLoginUserProfile/json";
        oauthManager.sendGetRequest(url, new HashMap<String, String>(), listener,
                new MelvozaOAuthReponseConverter<ProfileDto>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public ProfileDto convert(String responseStr) throws Exception {
                        // A body that is not a JSON object fails this cast, and the
                        // ClassCastException leaves convert as its declared Exception. A missing
                        // "profile" key gives null, because adjustObjectType passes null through.
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.adjustObjectType(jsonMap.get("profile"),
                                ProfileDto.class);
                    }
                });
    }

    /**
     * Fetches the profiles of the given IDs, one per ID in the same order; an unknown ID gives a
     * profile whose ID is null.
     */
    public void getProfiles(List<String> melvozaIds,
            final MelvozaOAuthRequestListener<List<ProfileDto>> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformUserClient.BASE_URL + "getProfiles/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        // Joins IDs with commas and no spaces. The comma is skipped while the builder is empty, so
        // [a, b, c] becomes "a,b,c", an empty list sends an empty value, and a leading empty ID
        // drops the next comma.
        StringBuilder ids = new StringBuilder();
        for (String melvozaId : melvozaIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(melvozaId);
        }
        parameterMap.put("melvozaIds", ids.toString());
        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<List<ProfileDto>>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public List<ProfileDto> convert(String responseStr) throws Exception {
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        // Each map in "profileList" becomes a ProfileDto in list order; a missing
                        // list gives null rather than an empty list.
                        return ClassUtil.convertMapListToFlatList(
                                (List<Map<String, Object>>) jsonMap.get("profileList"),
                                ProfileDto.class);
                    }
                });
    }
}
