/*
 * Plain holder for one favorite emoji: its ID and the URL of its image, each set and read through
 * paired accessors with no checks.
 */
package jp.melvoza.amebasp.core.emoji;

/**
 * お気に入りの絵文字
 */
public class EmojiDto {

    /** 絵文字のID */
    private String emojiId;

    /** 絵文字の画像のURL */
    private String imageUrl;

    public String getEmojiId() {
        return emojiId;
    }

    public void setEmojiId(String emojiId) {
        this.emojiId = emojiId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
