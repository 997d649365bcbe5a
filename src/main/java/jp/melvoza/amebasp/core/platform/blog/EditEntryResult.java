package jp.melvoza.amebasp.core.platform.blog;

/**
 * The result of editEntry: the ID of the edited entry.
 */
public class EditEntryResult {

    /** 記事ID */
    private String entryId;

    /**
     * The edited entry's ID. It is null until the result is filled in.
     */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
