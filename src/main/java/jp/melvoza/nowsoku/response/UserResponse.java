/*
 * Adds one UserDto result to the BaseResponse fields, read and written through a plain getter and
 * setter.
 */
package jp.melvoza.nowsoku.response;

import jp.melvoza.nowsoku.dto.UserDto;

/**
 * UserResponse.
 */
public class UserResponse extends BaseResponse {

    /** 取得したユーザDTO */
    private UserDto mResult;

    public UserDto getResult() {
        return mResult;
    }

    public void setResult(UserDto result) {
        mResult = result;
    }

}
