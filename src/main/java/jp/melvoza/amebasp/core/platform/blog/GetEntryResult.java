package jp.melvoza.amebasp.core.platform.blog;

/**
 * The result of getEntry: the entry itself (the response's "entry" object).
 */
public class GetEntryResult extends EntryDto {
}
