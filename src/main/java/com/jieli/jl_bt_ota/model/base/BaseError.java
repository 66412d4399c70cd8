/*
 * Holds one error in three final fields set by the constructor, so a BaseError never changes after
 * it is built; toString prints all three for logs.
 */
package com.jieli.jl_bt_ota.model.base;

/**
 * 错误信息: a code, a sub code that narrows it, and a message.
 */
public class BaseError {
    private final int code;
    private final int subCode;
    private final String message;

    public BaseError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BaseError{code=" + code + ", subCode=" + subCode + ", message='" + message + "'}";
    }
}
