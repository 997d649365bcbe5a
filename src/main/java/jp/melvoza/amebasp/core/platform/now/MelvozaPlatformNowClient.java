package jp.melvoza.amebasp.core.platform.now;

import java.util.HashMap;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.AbstractMelvozaPlatformClient;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;

/**
 * Client for the platform Now API: posts a Now, or a reply to one, with an optional registered
 * image. No result body is read.
 */
public class MelvozaPlatformNowClient extends AbstractMelvozaPlatformClient {

    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL
            + "api/now/";

    public MelvozaPlatformNowClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * Posts a Now. imageId may be null (no picture); serviceId names the posting app.
     */
    public void postNow(String message, String imageId, String serviceId,
            MelvozaOAuthRequestListener<Void> listener) {
        // The client info is set on the manager on every call, so this request carries this
        // client's ID, secret and scope.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformNowClient.BASE_URL + "postNow/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("message", message);
        // A null imageId still goes into the map. How a null value is sent is up to
        // sendPostRequest.
        parameterMap.put("imageId", imageId);
        parameterMap.put("serviceId", serviceId);
        // The null converter means no response body is turned into a result, so the listener gets
        // Void.
        oauthManager.sendPostRequest(url, parameterMap, listener, null);
    }

    /**
     * Posts a reply to the Now replyId on the article kijiId.
     */
    public void postReply(String message, String imageId, String replyId, String kijiId,
            String serviceId, MelvozaOAuthRequestListener<Void> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformNowClient.BASE_URL + "postReply/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("message", message);
        parameterMap.put("imageId", imageId);
        // replyId and kijiId are sent as given, without a check here.
        parameterMap.put("replyId", replyId);
        parameterMap.put("kijiId", kijiId);
        parameterMap.put("serviceId", serviceId);
        oauthManager.sendPostRequest(url, parameterMap, listener, null);
    }
}
