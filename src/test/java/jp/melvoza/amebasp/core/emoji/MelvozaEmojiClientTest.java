/*
 * Checks favorite emoji paging. favoriteList takes the page and the count as strings. Page 1 with
 * count 2 gives taro's first two favorites, and page 2 begins with a different emoji.
 */
package jp.melvoza.amebasp.core.emoji;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jp.melvoza.amebasp.AmebaspTestCase;

import org.junit.Test;

public class MelvozaEmojiClientTest extends AmebaspTestCase {

    @Test
    public void favoritesAreListedByPage() throws Exception {
        logIn();
        Result<List<EmojiDto>> page1 = new Result<List<EmojiDto>>();
        new MelvozaEmojiClient(manager).favoriteList("1", "2", page1);
        assertEquals(2, page1.get().size());
        assertEquals("e001", page1.value.get(0).getEmojiId());
        // The image URL must equal the one the stub stores for taro's second favorite.
        assertEquals(server.emoji.favorites.get("taro").get(1).get("imageUrl"), page1.value.get(1).getImageUrl());
        Result<List<EmojiDto>> page2 = new Result<List<EmojiDto>>();
        new MelvozaEmojiClient(manager).favoriteList("2", "2", page2);
        assertEquals("e102", page2.get().get(0).getEmojiId());
    }
}
