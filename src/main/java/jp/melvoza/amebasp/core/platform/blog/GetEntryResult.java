package jp.melvoza.amebasp.core.platform.blog;

/**
 * Bean that the blog API's JSON is mapped onto (no field is read yet).
 */
public class GetEntryResult {
}
