/*
 * Fetches notices through UserLogic against the test server and checks what it keeps: with a
 * session, the user's notice and comment counts and nickname, with follow counts filled in later;
 * with an answer lacking a user, a null user and no notice; without a session, a failure carrying
 * 401.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.dto.UserDto;

import org.junit.Test;

import stubserver.AppApi;


public class UserLogicTest extends ServerTestCase {


    /**
     * Waits for either callback; onSuccess may record a null DTO, as the second test expects.
     */
    private List<Object> getNotice() {
        final List<Object> result = new ArrayList<Object>();
        UserLogic.getInstance(app).getNotice(new UserLogic.OnResponseListener() {
            @Override
            public void onSuccess(UserDto dto) {
                result.add(dto);
            }

            @Override
            public void onFailure(String errmsg) {
                result.add(errmsg);
            }
        });
        waitFor(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void noticeAndFollowCountsComeForTheSessionsUser() {
        server.sessions.put("session-taro", "taro");
        CookieManager.getInstance().setCookie("http://melvoza.jp", "N=session-taro");
        MelvozaNowApi.getInstance(app).syncCookie();

        getNotice();
        UserLogic logic = UserLogic.getInstance(app);
        assertEquals(2, logic.getNoticeCount());
        assertTrue(logic.hasNotice());
        assertEquals("1", logic.getCommentCountString());
        assertEquals("Taro", logic.getUser().getNickName());
        // Follow counts come after the notice callback, so the test waits for them.
        waitFor(() -> logic.getUser().getFollowCount() != null);
        assertEquals(1, logic.getUser().getFollowCount().getFollowerCount());
    }

    @Test
    public void anAnswerWithoutAUserGivesNoUser() {
        // Replaces the profile answer with a success status that has no user in it.
        answerWith(AppApi.HOST, "/api/userProfile", call -> call.json(Map.of("status", 200, "message", "ok")));
        assertNull(getNotice().get(0));
        assertFalse(UserLogic.getInstance(app).hasNotice());
    }

    @Test
    public void withoutASessionTheProfileIsRefused() {
        assertEquals("401", getNotice().get(0));
        assertFalse(UserLogic.getInstance(app).hasNotice());
    }
}
