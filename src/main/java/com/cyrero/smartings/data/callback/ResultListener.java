package com.cyrero.smartings.data.callback;

/**
 * 操作执行结果的监听处理器
 */
public interface ResultListener<T> {
    // success
    void onSuccess(T t);
    // failed
    void onFailure(T t);
}
