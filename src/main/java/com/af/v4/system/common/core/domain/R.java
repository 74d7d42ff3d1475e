package com.af.v4.system.common.core.domain;

/**
 * 响应信息主体
 *
 * @param <T> 数据类型
 */
public class R<T> {
    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    private final int code;
    private final String msg;
    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> R<T> ok(T data) {
        return ok(data, "操作成功");
    }

    public static <T> R<T> ok(T data, String msg) {
        return new R<>(SUCCESS, msg, data);
    }

    public static <T> R<T> fail(String msg) {
        return new R<>(FAIL, msg, null);
    }

    /**
     * @param status 业务状态码，作为响应的code
     */
    public static <T> R<T> fail(String status, String msg) {
        return new R<>(Integer.parseInt(status), msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
