/*
 * Serializable holder for one blog's title.
 */
package jp.melvoza.amebasp.core.platform.blog;

import java.io.Serializable;

/**
 * The blog's information; Serializable because GetBlogInfoResult is.
 */
public class BlogInfoDto implements Serializable {

    /**
     * An explicit version lets serialized copies read back while the fields stay compatible.
     * Changing it makes older bytes fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** ブログのタイトル */
    private String blogTitle;

    public String getBlogTitle() {
        return blogTitle;
    }

    public void setBlogTitle(String blogTitle) {
        this.blogTitle = blogTitle;
    }
}
