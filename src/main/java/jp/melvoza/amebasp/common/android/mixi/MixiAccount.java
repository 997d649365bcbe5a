package jp.melvoza.amebasp.common.android.mixi;

/**
 * mixiのアカウント(トークンとその期限)
 */
public class MixiAccount {

        private final String accessToken;
        private final String refreshToken;
        private final long expire;

        public MixiAccount(String accessToken, String refreshToken, long expire) {
                this.accessToken = accessToken;
                this.refreshToken = refreshToken;
                this.expire = expire;
        }

        public String getAccessToken() {
                return accessToken;
        }

        public String getRefreshToken() {
                return refreshToken;
        }

        public long getExpire() {
                return expire;
        }
}
