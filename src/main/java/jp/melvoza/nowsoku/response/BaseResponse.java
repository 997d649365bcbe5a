/*
 * Response carrying only a numeric status and a message; they stay 0 and null until set, and
 * callers interpret the status.
 */
package jp.melvoza.nowsoku.response;

/**
 * ステータスとメッセージのみのレスポンス.
 */
public class BaseResponse {
    /** ステータス */
    private int mStatus;
    /** メッセージ */
    private String mMessage;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
