package com.syvitec.sdk;

/**
 * 结果监听接口
 *
 * @param <R>   成功返回结果
 * @param <E>   失败返回的信息
 */
public interface IResult<R, E> {

    /**
     * 返回成功的结果
     *
     * @param resultList 返回的结果
     */
    void onSuccess(R resultList);

    /**
     * 返回失败的结果
     *
     * @param errorCode 返回的结果
     */
    void onError(E errorCode);
}
