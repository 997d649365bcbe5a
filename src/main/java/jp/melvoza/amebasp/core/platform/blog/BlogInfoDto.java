package jp.melvoza.amebasp.core.platform.blog;

import java.io.Serializable;

/**
 * Bean that the blog info JSON is mapped onto (no field is read yet); Serializable because
 * GetBlogInfoResult is.
 */
public class BlogInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;
}
