/*
 * Uploads an image file to the platform's image API through the shared OAuth manager and turns the
 * JSON reply into a RegistImageResult. registImage first sets the client credentials on the
 * manager and reads the whole file into memory. It then hands the bytes, the form fields and a
 * converter to the manager, which reports back through the listener.
 */
package jp.melvoza.amebasp.core.platform.image;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.AbstractMelvozaPlatformClient;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;
import jp.melvoza.amebasp.common.util.ClassUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.FileUtils;

/**
 * Client for the platform image API: registers an image file so that a post can refer to it.
 */
public class MelvozaPlatformImageClient extends AbstractMelvozaPlatformClient {

    /**
     * Every endpoint of this client hangs under this prefix. registImage appends its action name
     * and the json suffix.
     */
    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL
            + "api/image/";

    public MelvozaPlatformImageClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * Uploads the file at filePath as a multipart "imageFile" with the package and file names;
     * a file that cannot be read fails the listener at once.
     */
    public void registImage(String packageName, String fileName, String filePath,
            final MelvozaOAuthRequestListener<RegistImageResult> listener) {
        // Credentials go on the shared manager before every request rather than once in the
        // constructor. This way the request uses these values whatever was set on the manager
        // earlier.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID,
                MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        String url = MelvozaPlatformImageClient.BASE_URL + "registImage/json";
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("packageName", packageName);
        parameterMap.put("fileName", fileName);
        Map<String, byte[]> fileMap = new HashMap<String, byte[]>();
        try {
            // The whole file is read into memory. The map key is the file name, the same name
            // later passed as the part's file name.
            fileMap.put(fileName, FileUtils.readFileToByteArray(new File(filePath)));
        } catch (IOException e) {
            // A read failure goes through the manager's failure path, and the early return means
            // no request is sent.
            oauthManager.callListenerOnFailure(listener, e);
            return;
        }
        // The bytes go out as the part "imageFile" with the content type always image/jpeg,
        // whatever the file's real format.
        oauthManager.sendMultipartRequestByByteArray(url, parameterMap, fileMap, "imageFile",
                fileName, "image/jpeg", listener,
                new MelvozaOAuthReponseConverter<RegistImageResult>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public RegistImageResult convert(String responseStr) throws Exception {
                        // A reply that is not a JSON object fails this cast, and the exception
                        // leaves convert. ClassUtil.adjustObjectType then builds the
                        // RegistImageResult from the decoded map.
                        Map<String, Object> jsonMap = (Map<String, Object>) JSON
                                .decode(responseStr);
                        return ClassUtil.adjustObjectType(jsonMap, RegistImageResult.class);
                    }
                });
    }
}
