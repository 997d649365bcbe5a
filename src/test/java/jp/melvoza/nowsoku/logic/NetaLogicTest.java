/*
 * Refreshes the new and popular lists from the test server through NetaLogic and reads them back:
 * the whole new list, subsets by one or more types, and single items looked up by URL in either
 * list. A refresh that fails reports through onFailure and leaves the stored rows as they were.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.dto.NetaDto;

import org.junit.Test;


public class NetaLogicTest extends ServerTestCase {


    /**
     * Waits for either callback; a failure is recorded as the string failure, whatever its reason
     * phrase.
     */
    private List<Object> refresh(boolean popular) {
        final List<Object> result = new ArrayList<Object>();
        NetaLogic.OnRefreshListener listener = new NetaLogic.OnRefreshListener() {
            @Override
            public void onSuccess(List<NetaDto> datas) {
                result.add(datas);
            }

            @Override
            public void onFailure(String reasonPhrase) {
                result.add("failure");
            }
        };
        if (popular) {
            NetaLogic.getInstance(app).refreshPopularNetaList(listener);
        } else {
            NetaLogic.getInstance(app).refreshNewNetaList(listener);
        }
        waitFor(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void refreshStoresTheServerListsAndReadsThemBackByTypeAndUrl() {
        // Both refreshes must finish before reading, since the lookups below use both lists.
        refresh(false);
        refresh(true);
        NetaLogic logic = NetaLogic.getInstance(app);

        List<NetaDto> news = logic.getNewNetaList();
        assertEquals(3, news.size());
        NetaDto battle = news.get(1);
        assertEquals("犬派？猫派？", battle.getTitle());
        assertEquals("猫", battle.paramsBattleWord2());
        assertEquals(true, battle.isPictureFlag());
        assertEquals(520, battle.getCommentCount());

        assertEquals(1, logic.getNewNetaList(NetaLogic.TYPE_BATTLE).size());
        // Several types give the union of their rows: one battle plus these two makes the three of
        // TYPE_ALL.
        assertEquals(2, logic.getNewNetaList(NetaLogic.TYPE_TOPIC, NetaLogic.TYPE_NEWS).size());
        assertEquals(3, logic.getNewNetaList(NetaLogic.TYPE_ALL).size());

        assertEquals("冬休みの予定", logic.findNeta(logic.getPopularNetaList().get(0).getUrl()).getTitle());
        assertEquals("初雪", logic.findNeta(news.get(2).getUrl()).paramsQueryWord());
        // A URL in neither list gives null.
        assertNull(logic.findNeta("http://now.melvoza.jp/now/search?query=none"));
    }

    @Test
    public void failedRefreshKeepsTheOldRows() {
        refresh(false);
        server.setDown(true);
        try {
            assertEquals("failure", refresh(false).get(0));
        } finally {
            server.setDown(false);
        }
        assertEquals(3, NetaLogic.getInstance(app).getNewNetaList().size());
    }
}
