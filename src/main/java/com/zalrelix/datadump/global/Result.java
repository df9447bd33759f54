/*
 * Wraps a REST response in a code, message and payload; success fills code and data, fail fills
 * code and message.
 */
package com.zalrelix.datadump.global;

import lombok.Data;

/**
 * @Desc: rest result
 **/
@Data
public class Result {

    private int code;
    private String msg;
    private Object data;

    public static Result success() {
        // Delegates with null, so a bare success carries no data.
        return success(null);
    }

    public static Result success(Object data) {
        Result result = new Result();
        result.setCode(ResultCode.SUCCESS);
        result.setData(data);
        return result;
    }

    public static Result fail(String msg) {
        Result result = new Result();
        result.setCode(ResultCode.FAIL);
        result.setMsg(msg);
        return result;
    }
}
