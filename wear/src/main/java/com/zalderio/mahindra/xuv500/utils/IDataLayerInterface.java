/*
 * Callbacks that report whether a message send failed or succeeded.
 */
package com.zalderio.mahindra.xuv500.utils;

public interface IDataLayerInterface {
    void messageSendFailure();

    void messageSendSuccess(byte[] payload);
}
