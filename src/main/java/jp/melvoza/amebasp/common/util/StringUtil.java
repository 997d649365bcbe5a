package jp.melvoza.amebasp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 文字列ユーティリティ。commons-lang3の{@link StringUtils}(replace, isBlank など)をこの名前で使う。
 */
public class StringUtil extends StringUtils {
}
