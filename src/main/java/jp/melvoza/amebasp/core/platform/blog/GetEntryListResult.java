/*
 * Mutable result bean holding a blog title, two paging offsets and a list of EntryDto. Each value
 * is stored and returned as given, and the list is not copied.
 */
package jp.melvoza.amebasp.core.platform.blog;

import java.util.List;

/**
 * One page of the user's entries with the offsets of the pages before and after it.
 */
public class GetEntryListResult {

    private String blogTitle;

    /**
     * Both offsets are Strings kept as given. They stay null until set, and nothing here checks
     * that they mark real neighbouring pages.
     */
    private String prevOffset;

    private String nextOffset;

    private List<EntryDto> entryList;

    public String getBlogTitle() {
        return blogTitle;
    }

    public void setBlogTitle(String blogTitle) {
        this.blogTitle = blogTitle;
    }

    public String getPrevOffset() {
        return prevOffset;
    }

    public void setPrevOffset(String prevOffset) {
        this.prevOffset = prevOffset;
    }

    public String getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(String nextOffset) {
        this.nextOffset = nextOffset;
    }

    /**
     * Returns the same list that was set, so changes made through it change this result. It is
     * null until setEntryList is called.
     */
    public List<EntryDto> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<EntryDto> entryList) {
        this.entryList = entryList;
    }
}
