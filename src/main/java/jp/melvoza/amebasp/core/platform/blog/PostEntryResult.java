package jp.melvoza.amebasp.core.platform.blog;

/**
 * The result of postEntry: the ID of the posted entry.
 */
public class PostEntryResult {

    /** 記事ID */
    private String entryId;

    /**
     * The posted entry's ID. It is null until the result is filled in.
     */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
