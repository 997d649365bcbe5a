/*
 * Holds the logged-in user as a process-wide singleton. The login id is stored in private
 * SharedPreferences. The profile is kept in memory in a UserDto, which getNotice and getFollow
 * merge server responses into through setUser. Follow counts come from their own request:
 * getNotice drops any follow count from its response and calls getFollow when none is known yet.
 * The count getters and setProfileImage read the merged UserDto. Profile images load through a
 * Volley ImageLoader with a disk cache, created on first use.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.melvoza.nowsoku.dto.FollowCount;
import jp.melvoza.nowsoku.dto.NoticeCount;
import jp.melvoza.nowsoku.dto.UserDto;
import jp.melvoza.nowsoku.response.UserResponse;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.volley.DiskLruImageCache;

/**
 * ログインユーザ情報を取得するロジック
 *
 */
public final class UserLogic {
    public static final String TAG = UserLogic.class.getSimpleName();
    public static final boolean DEBUG = false;

    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK in getInstance.
     */
    private static UserLogic sInstance;

    /**
     * The thread on which these callbacks run is determined by MelvozaNowApi.
     */
    public interface OnResponseListener {
        void onSuccess(UserDto dto);
        void onFailure(String errmsg);
    }

    public interface OnRequestListener {
        void onReceive(Drawable drwble);
    }

    private static final String PREF_KEY = "melvoza_now_user_logic";
    private static final String KEY_LOGIN_USER  = "key_login_user";

    private final Context mContext;
    /**
     * Merged copy of the server's data; null until the first non-null response reaches setUser.
     */
    private UserDto mUserDto;

    /**
     * Created lazily by initImageLoader and reused afterwards.
     */
    private ImageLoader mImageLoader;

    private UserLogic(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Drops the singleton, so the next getInstance builds a new one with an empty profile and no
     * image loader.
     */
    static void release() {
        sInstance = null;
    }

    public static UserLogic getInstance(Context context) {
        synchronized (LOCK) {
            // Only the first caller's context is used; later calls return the same instance
            // whatever context they pass.
            if (sInstance == null) {
                sInstance = new UserLogic(context);
            }
            return sInstance;
        }
    }

    public void getNotice(final OnResponseListener listener) {
        MelvozaNowApi.getInstance(mContext).getProfileNotice(new MelvozaNowApi.OnResponseListener<UserResponse>() {
            @Override
            public void onResult(int resultCode, String message, UserResponse contents) {
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    UserDto dto = contents.getResult();
                    if (dto != null) {
                        // フォローカウントは別リクエストで取得
                        dto.setFollowCount(null);
                    }
                    // When no result comes back, mUserDto keeps its earlier value.
                    setUser(dto);
                    // With no result and no user stored before, mUserDto stays null and the
                    // listener gets null.
                    if (mUserDto != null && mUserDto.getFollowCount() == null) {
                        // フォロー数を取得する
                        getFollow(null);
                    }
                    if (listener != null) {
                        listener.onSuccess(mUserDto);
                    }

                } else {
                    if (listener != null) {
                        // The failure message is the result code as text, for example "500".
                        listener.onFailure(Integer.toString(resultCode));
                    }
                }
            }
        });
    }

    public void getFollow(final OnResponseListener listener) {
        MelvozaNowApi.getInstance(mContext).getProfileFollow(new MelvozaNowApi.OnResponseListener<UserResponse>() {
            @Override
            public void onResult(int resultCode, String message, UserResponse contents) {
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    // Merges the whole result, notice counts included if present.
                    setUser(contents.getResult());
                    if (listener != null) {
                        listener.onSuccess(mUserDto);
                    }

                } else {
                    if (listener != null) {
                        // Unlike getNotice, failure passes null instead of the result code.
                        listener.onFailure(null);
                    }
                }
            }
        });
    }

    public void setLoginUserId(String loginMelvozaId) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A null id is stored as an empty string, which isLogin reads as logged out.
        editor.putString(KEY_LOGIN_USER, loginMelvozaId != null ? loginMelvozaId : "");
        editor.commit();
    }

    /**
     * ログインIDとして保持されている情報を返す
     * <p> ログインしていない場合は長さ０の文字列 </p>
     * @return ログインID
     */
    public String getLoginUserId() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        return pref.getString(KEY_LOGIN_USER, "");
    }

    public boolean isLogin() {
        String userId = getLoginUserId();
        // Any non-empty string counts as logged in; the value is not checked further.
        if ("".equals(userId)) {
            return false;
        }
        return true;
    }

    public boolean hasNotice() {
        return getNoticeCount() > 0;
    }

    public int getNoticeCount() {
        int count = 0;
        if (mUserDto != null) {
            NoticeCount noticeCount = mUserDto.getNoticeCount();
            if (noticeCount != null) {
                // Notices are curious plus follow counts; comments are counted apart in
                // getCommentCount. For example, 2 curious and 3 follow give 5.
                count = noticeCount.getCuriousCount() + noticeCount.getFollowCount();
            }
        }
        return count;
    }

    public int getCommentCount() {
        int count = 0;
        if (mUserDto != null) {
            NoticeCount noticeCount = mUserDto.getNoticeCount();
            if (noticeCount != null) {
                count = noticeCount.getCommentCount();
            }
        }
        return count;
    }

    public String getCommentCountString() {
        int count = getCommentCount();
        // Zero gives null, not "0".
        if (count == 0) {
            return null;
        }
        // For example, 120 gives "99+", while 99 gives "99".
        if (count > 99) {
            return "99+";
        }
        return Integer.toString(count);
    }

    public UserDto getUser() {
        return mUserDto;
    }

    public String getProfileImageUrl() {
        if (mUserDto == null) {
            return null;
        }
        return mUserDto.getThumbnailUrl();
    }

    private void initImageLoader() {
        if (mImageLoader == null) {
            RequestQueue requestQueue = Volley.newRequestQueue(mContext);
            String cachePath = FrameImageLogic.getImageCacheDir(mContext);
            // The disk cache is capped at 4 MiB (4,194,304 bytes). It stores PNG, a lossless
            // format, so the quality of 0 does not reduce the image.
            mImageLoader = new ImageLoader(requestQueue,
                    new DiskLruImageCache(cachePath,
                            1024*1024*4,
                            Bitmap.CompressFormat.PNG, 0));
        }
    }

    /**
     * プロフィールイメージを設定する
     * @param imgView プロフィールイメージ
     */
    public void setProfileImage(ImageView imgView) {

        DLog.d(TAG, "setProfileImage");

        if (imgView == null) {
            return;
        }

        try {

            String imageUrl = getProfileImageUrl();
            // Without a known thumbnail URL nothing loads, and the view keeps its current image.
            if (imageUrl == null) {
                return;
            }
            initImageLoader();
            // The listener holds the view weakly, so a request still in flight does not keep the
            // view alive.
            mImageLoader.get(getProfileImageUrl(), new ProfileImageListener(imgView));

        } catch (OutOfMemoryError e) {

            e.printStackTrace();
            // Out-of-memory errors while decoding are reported to analytics and not rethrown.
            GATrackerV2.trackEventHandledExcepton(e);

        }
    }

    void setUser(UserDto dto) {
        // A null response is ignored, so the cached user stays as it was.
        if (dto == null) {
            DLog.d(TAG, "user is null");
            return;
        }
        if (mUserDto == null) {
            mUserDto = new UserDto();
        }
        // Nickname and thumbnail are always overwritten, even with null, while the two count
        // objects below replace the old ones only when present.
        mUserDto.setNickName(dto.getNickName());
        mUserDto.setThumbnailUrl(dto.getThumbnailUrl());
        FollowCount followCount = dto.getFollowCount();
        if (followCount != null) {
            mUserDto.setFollowCount(followCount);
        }
        NoticeCount noticeCount = dto.getNoticeCount();
        if (noticeCount != null) {
            mUserDto.setNoticeCount(noticeCount);
        }
    }

    /**
     * Static, so a pending request references only the view and not the UserLogic.
     */
    private static final class ProfileImageListener implements ImageLoader.ImageListener {

        private final WeakReference<ImageView> mImageView;

        ProfileImageListener(ImageView imgView) {
            mImageView = new WeakReference<ImageView>(imgView);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DLog.w(TAG, "onErrorResponse(%s)", error);
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

            DLog.d(TAG, "onResponse(%s)", response.getBitmap());

            ImageView img = mImageView.get();
            // Volley can call back first with a null bitmap when the image is not cached yet; only
            // a real bitmap is set.
            if (response.getBitmap() != null) {
                if (img != null) {
                    img.setImageBitmap(response.getBitmap());
                }
            }
        }

    }
}
