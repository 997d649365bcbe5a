/*
 * Receives multipart upload progress as the num and total values that Builder's adapter forwards
 * from the counting entity.
 */
package jp.melvoza.framework.http;

/**
 * リクエスト転送量のコールバックリスナ.
 * 
 */
public interface OnMultipartProgressListener {

    public void onProgressChanged(long num, long total);

}
