/*
 * Gives the app static entry points that turn screen views, posts, comments, operations and logout
 * into action/sub-action/parameter triples. Each triple is handed to the shared logic for storing
 * and sending. init must run before any track call, and after that every call forwards straight to
 * sendLog.
 */
package jp.melvoza.nowsoku.tracking;

import android.content.Context;

public final class MelvozaPatriotTracker {
    private static final String TAG = MelvozaPatriotTracker.class.getSimpleName();
    /**
     * Set by init and checked by trackAction. Calling init again yields the same singleton.
     */
    private static MelvozaPatriotLogic sMelvozaPatriotLogic;
    private static final boolean DEBUG = false;

    public static final String PAGE_ID_NETALIST = "nowsoku://netalist";
    public static final String PAGE_ID_NETALIST_NEWARRIVALS = "nowsoku://netalist/newarrivals";
    public static final String PAGE_ID_NETALIST_POPULAR = "nowsoku://netalist/popular";
    public static final String PAGE_ID_POST = "nowsoku://post";
    public static final String PAGE_ID_POST_PICTURE_SELECT = "nowsoku://post/picture_select";
    public static final String PAGE_ID_POST_PICTURE_PROCESSING = "nowsoku://post/picture_processing";
    public static final String PAGE_ID_POST_PICTURE_DRAW = "nowsoku://post/picture_draw";
    public static final String PAGE_ID_POST_PICTURE_DRAW_EMOJI = "nowsoku://post/picture_draw/emoji";
    public static final String PAGE_ID_POST_PICTURE_DRAW_STAMP = "nowsoku://post/picture_draw/stamp";
    public static final String PAGE_ID_POST_PICTURE_DRAW_KAOMOJI = "nowsoku://post/picture_draw/kaomoji";
    public static final String PAGE_ID_POST_PICTURE_SELECTED = "nowsoku://post/picture_selected";
    public static final String PAGE_ID_POST_ATTACH_CONFIRM = "nowsoku://post/attach_confirm";
    public static final String PAGE_ID_CONFIG = "nowsoku://config";
    public static final String PAGE_ID_CONFIG_SETTING = "nowsoku://config/setting";
    public static final String PAGE_ID_CONFIG_CONTACT = "nowsoku://config/contact";
    public static final String PAGE_ID_CONFIG_SEARCH_FRIENDS = "nowsoku://config/search_friends";
    public static final String PAGE_ID_CONFIG_SEARCH_FRIENDS_TELL_FRIEND = "nowsoku://config/search_friends/tell_friend";
    private static final String PAGE_ID_OTHER_DOMAIN = "nowsoku://other_domain/";

    private static final String ACTION_VIEW = "view";
    private static final String ACTION_POST = "post_entry";
    private static final String ACTION_COMMENT = "comment";
    private static final String ACTION_OPERATE = "operate";
    private static final String ACTION_LOGOUT = "logout";

    private static final boolean IS_TRACK = true;

    private MelvozaPatriotTracker() {

    }

    public static void init(Context context) {
        sMelvozaPatriotLogic = MelvozaPatriotLogic.getInstance(context);
    }

    public static void trackView(String pageId) {
        MelvozaPatriotTracker.trackAction(ACTION_VIEW, null, pageId);
    }

    public static void trackViewOtherDomain(String url) {
        MelvozaPatriotTracker.trackAction(ACTION_VIEW, null, PAGE_ID_OTHER_DOMAIN + url);
    }

    public static void trackPost(boolean hasPicture) {
        // The sub-action is "has_picture" only when a picture is attached, and null otherwise. The
        // parameter is always null.
        MelvozaPatriotTracker.trackAction(ACTION_POST, hasPicture ? "has_picture" : null, null);
    }

    /**
     * The parameter joins both ids with a comma, so "u1" and "42" give "u1,42". Null ids appear as
     * the text "null".
     */
    public static void trackComment(boolean hasPicture, String replyMelvozaId, String replyId) {
        MelvozaPatriotTracker.trackAction(ACTION_COMMENT, hasPicture ? "has_picture" : null,
                replyMelvozaId + "," + replyId);
    }

    public static void trackOperate(String operation, String pageId) {
        MelvozaPatriotTracker.trackAction(ACTION_OPERATE, operation, pageId);
    }

    public static void trackLogout() {
        MelvozaPatriotTracker.trackAction(ACTION_LOGOUT, null, null);
    }

    /**
     * Throws IllegalStateException if init has not run. Otherwise it returns immediately, because
     * sending happens asynchronously.
     */
    public static void trackAction(String action, String subAction, String actionParam) {
        if (sMelvozaPatriotLogic == null) {
            throw new IllegalStateException("call init() first.");
        }
        sMelvozaPatriotLogic.sendLog(action, subAction, actionParam);
    }
}
