/*
 * Gets back either a result of type T or a failure.
 */
package com.bravara.iot.common.service;

public interface ResponseCallback<T> {
    void onResponse(T content);

    void onFailure(Throwable e);
}
