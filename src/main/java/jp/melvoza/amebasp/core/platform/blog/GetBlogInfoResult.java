/*
 * Serializable holder for the BlogInfoDto that MelvozaPlatformBlogClient.getBlogInfo fills from
 * the decoded JSON through ClassUtil; blogInfo starts out null.
 */
package jp.melvoza.amebasp.core.platform.blog;

import java.io.Serializable;

public class GetBlogInfoResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private BlogInfoDto blogInfo = null;

    public BlogInfoDto getBlogInfo() {
        return blogInfo;
    }

    public void setBlogInfo(BlogInfoDto blogInfo) {
        this.blogInfo = blogInfo;
    }

}
